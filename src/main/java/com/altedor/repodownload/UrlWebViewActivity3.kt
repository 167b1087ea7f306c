/*
 * Loads a URL from the intent in a WebView, injects a script from a raw resource after every
 * finished page, and receives the page's HTML back through a JavaScript bridge. The bridge saves
 * the title and body to a private storage sheet and, once the HTML holds an .mp4 reference or a
 * pin image marker, turns the loading view into a download button. Until then a background loop
 * injects the script again every five seconds. Tapping download returns RESULT_OK and finishes,
 * and the loop pauses while the activity is stopped.
 */
package com.altedor.repodownload

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.Streams
import com.altedor.tools.Async
import com.altedor.youtube.YoutubeURLTranslator
import com.altedor.youtubeclient.YoutubeLinks

class UrlWebViewActivity3 : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var sheet:PrivateStorageSheet
    var pagehtml = ""
    /**
     * Renames the generated getter so this String property does not clash with
     * Activity.getTitle().
     */
    @get:JvmName("getTitle_2")
    var title = ""
    /**
     * Handed back with RESULT_OK by download().
     */
    private val downloadIntent = Intent()
    var currentUrl = ""
    var initialUrl = ""
    var rawResId = 0
    lateinit var container:ViewGroup
    private var stoped = false
    private var loaded = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)
        container = findViewById(R.id.container)
        sheet = PrivateStorageSheet(this,WEB_VIEW_DATA)
        // Leaving the screen any other way than download() reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED)
        // Must come after container is assigned, because LoadingView's init inflates into it.
        loading = LoadingView()
        webView = findViewById(R.id.webview)
        webView.settings.apply {
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
        }
        webView.webViewClient = WebClient()
        // The injected script calls consume, done, title and getData through this name.
        webView.addJavascriptInterface(WebInterface(), "mywebinterface")
        try {

            // If the extra is absent, !! throws, the empty catch swallows it, and no page is
            // loaded.
            initialUrl = intent.getStringExtra(WEB_VIEW_URL)!!
            currentUrl = initialUrl
            rawResId = intent.getIntExtra(WEB_VIEW_RAW, -1)
            webView.loadUrl(currentUrl)
        } catch (e: Exception) {
        }
    }

    // Injects the script from the raw resource into the loaded page.
    fun readInfo() {

        // The resource is reopened and read on every call, and the javascript: URL runs its text
        // inside the current page.
        val jsraw =resources.openRawResource(rawResId)
        val js = Streams.textOf(jsraw)
        webView.loadUrl("javascript:$js")

    }

    inner class WebInterface {


        @JavascriptInterface
        fun consume(htmlPart: String) {
            // Each call replaces the previous HTML and writes both title and body to the sheet
            // again.
            pagehtml = htmlPart
            sheet.put(WEB_VIEW_TITLE,title)
            sheet.put(WEB_VIEW_BODY,pagehtml)
        }

        @JavascriptInterface
        fun done() {

            // Keep polling the page until a video or pin image shows up.
            if (pagehtml.contains(".mp4") || pagehtml.contains("data-test-id=\"pinImage\"")) {
                // Bridge methods are called off the UI thread, so the view change is posted to it.
                runOnUiThread{
                    onPageLoaded()
                }
            } else {
                // Schedules another injection in five seconds, so the script and done() keep
                // repeating until a match is found.
                inspect()
            }


        }
        @JavascriptInterface
        fun failed() {
        }

        @JavascriptInterface
        fun title(titleText: String) {
            // Once media is found, later title reports are ignored.
            if (!vaidFound)
                title = titleText
        }

        @JavascriptInterface
        fun getData(): String {
            // Any failure in building the link gives the script an empty string.
            return try {
                "https://www.youtube.com/" + YoutubeURLTranslator.UrlInfo.getInfoPath(YoutubeLinks.watchUrlOf(initialUrl))
            } catch (e: Exception) {
                ""
            }
        }

    }

    private var vaidFound = false

    internal fun download() {
        setResult(RESULT_OK, downloadIntent)
        finish()
    }

    internal fun onPageLoaded() {
        try {
            // This flag freezes currentUrl and the title, and keeps onStart from restarting the
            // loop.
            vaidFound = true
            loading.showDownload()

        } catch (E: Exception) {
        }

    }


    private inner class WebClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!vaidFound) {
                currentUrl = url ?: currentUrl
            }
            // Every finished load, redirects included, injects the script again.
            readInfo()
        }
    }

    private lateinit var loading: LoadingView

    inner class LoadingView {
        private var view: View? = null
        private var state = true
        fun showDownload() {
           view?.animate()?.apply {
                duration = 200
                rotationY(360f)
                setListener(AnimateListener(R.layout.url_web_view_download){
                    it.setOnClickListener{
                        download()
                    }
                })
            }
        }

        /**
         * After the flip animation ends, replaces the current view with a freshly inflated resId
         * layout and passes it to onInflate for wiring.
         */
        inner class AnimateListener(val resId: Int, val onInflate:(View)->Unit) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
               try {
                       if (view != null)
                           container.removeView(view)
                       view = layoutInflater.inflate(resId, container, false)
                       container.addView(view)
                   onInflate(view!!)
               }catch (e:Exception){}
            }

        }

        init {
            showLoading()
        }

        /**
         * The first call, from init, adds the loading layout directly. Later calls flip the
         * current view and, after the swap, reload initialUrl.
         */
        fun showLoading() {
            if (view == null) {
                view = layoutInflater.inflate(R.layout.url_web_view_loading, container, false)
                container.addView(view)
            }else{
                view?.let {
                    it.animate()?.apply {
                        duration = 200
                        rotationY(360f)
                        setListener(AnimateListener(R.layout.url_web_view_loading){
                            loaded = false
                            webView.loadUrl(initialUrl)
                        })
                    }
                }
            }
        }

        fun showRetry() {
            view?.animate()?.apply {
                duration = 200
                rotationY(360f)
                setListener(AnimateListener(R.layout.url_web_view_retry){
                    it.setOnClickListener{
                        showLoading()
                    }
                })
            }
        }

    }

    override fun onStop() {
        super.onStop()
        stoped = true
    }

    override fun onStart() {
        super.onStart()
        // Polling that ended with the screen starts again while no media has been found.
        if (stoped) {
            // Cleared before inspect() so its stopped check lets the loop continue.
            stoped = false
            if (!vaidFound) inspect()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    /**
     * On a background thread, waits five seconds, then injects the script on the UI thread. It
     * returns early if the activity is stopped, and any exception, such as an interrupted sleep,
     * starts a new wait.
     */
    fun inspect() {
        Async.run {
            try {
                if(stoped)return@run
                Thread.sleep(5000)
                runOnUiThread{readInfo()}
            }catch (e:Exception){
                inspect()
            }
        }

    }
}
