/*
 * Hosts a script-enabled WebView on the url from its intent and, when the page finishes loading,
 * injects the raw script whose id also comes from the intent. The page answers through two bridges
 * whose methods run off the main thread, so every view change is posted with runOnUiThread. The
 * first done call either stores title and player data in the private sheet at once, or opens the
 * restricted panel. On the restricted path, reported links are checked on a worker thread into
 * validLinks, and showDownloadIfResultsFound then writes the body. The result stays
 * RESULT_CANCELED until download sets RESULT_OK.
 */
package com.altedor.repodownload

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.Streams
import com.altedor.tools.RemoteFileTools
import com.altedor.tools.net.Http
import com.altedor.youtube.ItagsIDs
import com.altedor.youtube.YoutubeURLTranslator
import com.altedor.youtubeclient.YoutubeLinks
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The YouTube web view. It loads the watch page, injects the raw script it is started with, and
 * gets the page's player data through "mywebinterface". A video whose player data has no stream
 * links is restricted: its links are then collected through "mywebinterface4", checked, and added
 * to the body as RESTRICTED_CONTENT_KEY blocks that YoutubeRequestTask reads.
 */
class UrlWebViewActivity2 : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var container: ViewGroup
    /**
     * Written only by done and showDownloadIfResultsFound, in both cases the title before the
     * body.
     */
    lateinit var sheet: PrivateStorageSheet
    /**
     * Also handed back to the page by getData and used by hasStreams to build the watch url.
     */
    var initialUrl = ""
    var rawResId = 0
    /**
     * Set by the first done; until then every onPageFinished injects the script again, and after
     * it later done calls do nothing.
     */
    var loaded = false
    var isRestricedCollapsed = false
    var isActivityDestroyed = false
    /**
     * The last body passed to consume; showDownloadIfResultsFound appends the link blocks to it.
     */
    var pagehtml = ""
    var pageTitle = ""
    /**
     * Itag to checked url. It is concurrent because the check thread writes it while the main
     * thread iterates it; a second url for the same itag replaces the first.
     */
    private val validLinks = ConcurrentHashMap<String, String>()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var loading: LoadingView
    private lateinit var webInterface4: WebInterface4
    /**
     * Created on the first updateRestricatedView and kept, so the next call can remove the panel
     * it added.
     */
    private var restricted: RestrictedView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)
        container = findViewById(R.id.container)
        sheet = PrivateStorageSheet(this, WEB_VIEW_DATA)
        // Any finish other than download reports cancelled.
        setResult(RESULT_CANCELED)
        // Its init inflates the loading layout at once; turnTo does nothing while no view exists.
        loading = LoadingView()
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        webInterface4 = WebInterface4()
        // Registered before loadUrl so the interfaces exist on the page the script runs in.
        webView.addJavascriptInterface(WebInterface(), "mywebinterface")
        webView.addJavascriptInterface(webInterface4, "mywebinterface4")
        try {
            // A missing extra throws here, so nothing is loaded and rawResId stays 0.
            initialUrl = intent.getStringExtra(WEB_VIEW_URL)!!
            // The value is -1 when the extra is absent.
            rawResId = intent.getIntExtra(WEB_VIEW_RAW, -1)
            webView.loadUrl(initialUrl)
        } catch (e: Exception) {
        }
    }

    /**
     * Injects the text of a raw script, after transform has filled its placeholders.
     */
    fun loadScript(webView: WebView, rawResId: Int, transform: (String) -> String) {
        // The whole script text passes through transform before the javascript: prefix is added,
        // and it runs in the page currently loaded.
        webView.loadUrl("javascript:" + transform(Streams.textOfRaw(this, rawResId)))
    }

    fun sendGetInfoRequest() {
        // Identity transform: the script is injected unchanged.
        loadScript(webView, rawResId) { it }
    }

    fun download() {
        // The intent is empty; title and body are already in the sheet.
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Called on the check thread: the map is updated there, and the view change is posted to the
     * main thread.
     */
    fun addValidLinkInfo(itag: String, url: String) {
        validLinks[itag] = url
        runOnUiThread(AddLinkRunnable(webInterface4, itag, url))
    }

    /**
     * Adds one block per checked link after the page data, then offers the download; with no
     * checked link the retry is offered.
     */
    fun showDownloadIfResultsFound() {
        // Posted to the main looper, so it runs after any AddLinkRunnable posted before it.
        runOnUiThread {
            if (validLinks.isEmpty()) {
                loading.showRetry()
                return@runOnUiThread
            }
            // Turned into strings because the keys come from the page as text.
            val audios = ItagsIDs.getAudioOnlyItags().map { it.toString() }
            var body = pagehtml
            for ((itag, url) in validLinks) {
                // For example, pagehtml "P" plus one link "x" to "u", where "x" is not audio-only,
                // gives P, the key, VIDEO, x and u on five lines.
                body += "\n$RESTRICTED_CONTENT_KEY\n" + (if (itag in audios) "AUDIO" else "VIDEO") + "\n$itag\n$url"
            }
            sheet.put(WEB_VIEW_TITLE, pageTitle)
            sheet.put(WEB_VIEW_BODY, body)
            loading.showDownload()
            // Rebuilt so the panel's download button now shows.
            updateRestricatedView()
        }
    }

    fun updateRestricatedView() {
        val view = restricted ?: RestrictedView().also { restricted = it }
        // While collapsed, the holder exists but no panel is rebuilt.
        if (isRestricedCollapsed) return
        // Removing the previous panel keeps one panel however often this runs.
        view.view?.let { container.removeView(it) }
        val panel = layoutInflater.inflate(R.layout.youtube_restricted_container, container, false) as ViewGroup
        val download = panel.findViewById<View>(R.id.download)
        // Stays hidden on the call from done if no link has been checked yet.
        download.visibility = if (validLinks.isEmpty()) View.GONE else View.VISIBLE
        download.setOnClickListener(RestrictedDownloadClick(view))
        panel.findViewById<View>(R.id.collapse).setOnClickListener(RestrictedCollapseClick(panel, view))
        view.view = panel
        container.addView(panel)
    }

    private fun hasStreams(body: String): Boolean {
        return try {
            val translator = YoutubeURLTranslator(YoutubeLinks.watchUrlOf(initialUrl), body, 0)
            // Any stream, video or audio-only, counts; a parse that throws counts as none, which
            // sends the page the restricted way.
            translator.videoURLs.isNotEmpty() || translator.audioOnlyURLs.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isActivityDestroyed = true
        try {
            webView.destroy()
        } catch (e: Throwable) {
        }
    }

    private inner class WebClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The check is needed because one page can finish loading several times before done
            // arrives.
            if (!loaded) sendGetInfoRequest()
        }
    }

    /**
     * Keeps one status view in the container and swaps it for another layout with a short flip.
     */
    inner class LoadingView {
        val activity get() = this@UrlWebViewActivity2
        private var view: View? = null

        inner class AnimateListener(val resId: Int, val onInflate: (View) -> Unit) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                view?.let { container.removeView(it) }
                // The new view starts unrotated, so every turn spins a full 360 degrees over 200
                // ms.
                view = layoutInflater.inflate(resId, container, false)
                container.addView(view)
                onInflate(view!!)
            }
        }

        private fun turnTo(resId: Int, onInflate: (View) -> Unit) {
            view?.animate()?.apply {
                duration = 200
                rotationY(360f)
                setListener(AnimateListener(resId, onInflate))
            }
        }

        fun showLoading() {
            if (view == null) {
                // The first call, from init, inflates without animation; later calls flip.
                view = layoutInflater.inflate(R.layout.url_web_view_loading, container, false)
                container.addView(view)
            } else turnTo(R.layout.url_web_view_loading, ReloadButtonBinder(this))
        }

        fun showRetry() = turnTo(R.layout.url_web_view_retry, RetryButtonBinder(this))

        fun showDownload() = turnTo(R.layout.url_web_view_download, DownloadButtonBinder(this))

        init {
            showLoading()
        }
    }

    /**
     * The page's player data: consume gets it as a get_video_info form, done ends the page's part.
     */
    inner class WebInterface {
        val activity get() = this@UrlWebViewActivity2

        @JavascriptInterface
        fun getData(): String = initialUrl

        @JavascriptInterface
        fun title(titleText: String) {
            pageTitle = titleText
        }

        @JavascriptInterface
        fun consume(body: String) {
            pagehtml = body
        }

        @JavascriptInterface
        fun done() {
            // Only the first done counts, even if the script is injected again.
            if (loaded) return
            loaded = true
            if (hasStreams(pagehtml)) {
                sheet.put(WEB_VIEW_TITLE, pageTitle)
                sheet.put(WEB_VIEW_BODY, pagehtml)
                runOnUiThread { loading.showDownload() }
            } else runOnUiThread {
                updateRestricatedView()
                HandleScriptRunnable(activity).run()
            }
        }

        /**
         * The page had no player data yet: it is asked again a moment later.
         */
        @JavascriptInterface
        fun failed() {
            // Each failed call schedules its own retry after 2000 ms on the main looper.
            handler.postDelayed(FailedRetryRunnable(this), 2000)
        }
    }

    /**
     * The links of a restricted video, found by the page one by one.
     */
    inner class WebInterface4 {
        val activity get() = this@UrlWebViewActivity2
        private val links = ConcurrentHashMap<String, String>()

        @JavascriptInterface
        fun link(itag: String, url: String) {
            // Repeated reports for one itag keep the last url.
            links[itag] = url
        }

        @JavascriptInterface
        fun linksDone() {
            // A copy is checked, so links reported afterwards don't change the list in use; each
            // linksDone starts a new thread.
            UrlRedirectionCheckThread(HashMap(links)).start()
        }

        @JavascriptInterface
        fun log(message: String) {
            // JSONObject.quote escapes the text and wraps it in quotes so it can stand as a string
            // literal.
            runOnUiThread(LogScriptRunnable(this, JSONObject.quote(message)))
        }
    }

    inner class RestrictedView {
        val activity get() = this@UrlWebViewActivity2
        var view: ViewGroup? = null
    }

    /**
     * Loads a script of the page from url.
     */
    inner class BaseScriptLoader(val url: String) {
        /**
         * The checked links as a script that assigns them, itag to url, to the variable name.
         */
        fun stringfyDashFormatData(name: String): String = "var $name = " + JSONObject(validLinks as Map<*, *>) + ";"
    }

    /**
     * Checks the found links on its own thread, then offers what is valid.
     */
    inner class UrlRedirectionCheckThread(val links: Map<String, String>) : Thread() {
        val activity get() = this@UrlWebViewActivity2

        override fun run() = RedirectionLinksRunnable(this).run()

        /**
         * A link that answers with text names its new address there; a link that answers with
         * media stays; a link that does not answer is dropped.
         */
        fun correctLinksOf(list: List<Pair<String, String>>) {
            for (link in list) {
                try {
                    // A link without info is skipped.
                    val info = RemoteFileTools.info(link.second) ?: continue
                    val moved = Ref.ObjectRef<Pair<String, String>?>()
                    // Only a text answer is fetched; the consumer may fill moved with a
                    // replacement pair.
                    if (info.type?.startsWith("text") == true) Http.get(info.url, RedirectedLinkConsumer(moved, link))
                    // Without a replacement, the original itag and url are kept.
                    val valid = moved.element ?: link
                    // A failing link is caught below and the remaining ones are still checked.
                    addValidLinkInfo(valid.first, valid.second)
                } catch (e: Exception) {
                }
            }
        }
    }
}
