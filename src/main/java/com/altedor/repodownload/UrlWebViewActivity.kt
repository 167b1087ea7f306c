/*
 * Shows a given URL in a JavaScript-enabled WebView and, after each page finishes, injects a
 * bundled script that reports the page's HTML and title back through a JavaScript interface. When
 * the script signals it is done, the title and body are saved to a private storage sheet. On the
 * first completion only, the page is checked as Facebook data on the UI thread. A flipping status
 * view then offers either a download button, which finishes with RESULT_OK, or a retry button,
 * which reloads the starting URL.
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

import com.altedor.facebook.Facebook
import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.Streams

class UrlWebViewActivity : AppCompatActivity() {

    lateinit var container: ViewGroup
    /**
     * Set by the first done() of a load so onPageLoaded runs once; cleared again by a retry.
     */
    internal var loaded = false

    private lateinit var loading: LoadingView
    lateinit var sheet: PrivateStorageSheet
    /**
     * Once true, the captured title, HTML and currentUrl stop changing, so later pages cannot
     * overwrite the accepted data.
     */
    private var vaidFound = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)
        container = findViewById(R.id.container)
        sheet = PrivateStorageSheet(this, "wvurl.data.downit")
        // Leaving by back or on any failure returns RESULT_CANCELED; only download() replaces it.
        setResult(RESULT_CANCELED)
        // The init block inflates the loading layout into container at once, so container must be
        // assigned first.
        loading = LoadingView()
        webView = this.findViewById(R.id.webview)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        // This name must match the object the injected script calls.
        webView.addJavascriptInterface(WebInterface(), "mywebinterface")
        // If the extra is absent, assigning it to the non-null properties throws, which is caught
        // and leaves the WebView without a page.
        try {
            val url = intent.getStringExtra("wvurl.musta.donwit")
            currentUrl = url
            initialUrl = url
            webView.loadUrl(url)
        } catch (e: Exception) {
        }

    }

    /**
     * Keeps a single status view in container, swapped after a 200 ms Y-rotation whose end
     * listener inflates the next layout.
     */
    inner class LoadingView {
        private var view: View? = null
        private var state = true

        /**
         * Replaces the current view with a fresh inflation of resId and passes it to onInflate so
         * the caller can attach click handling.
         */
        inner class AnimateListener(val resId: Int, val onInflate: (View) -> Unit) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                try {
                    if (view != null)
                        container.removeView(view)
                    view = layoutInflater.inflate(resId, container, false)
                    container.addView(view)
                    onInflate.invoke(view!!)
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Does nothing while no view exists.
         */
        fun showRetry() {
            view?.animate()?.run {
                duration = 200
                rotationY(360f)
                setListener(AnimateListener(R.layout.url_web_view_retry) {
                    it.setOnClickListener {
                        showLoading()
                    }
                })
            }
        }

        fun showDownload() {
            view?.animate()?.run {
                duration = 200
                rotationY(360f)
                setListener(AnimateListener(R.layout.url_web_view_download) {
                    it.setOnClickListener {
                        download()
                    }
                })
            }
        }

        /**
         * With an existing view, this flips it, then clears loaded and reloads initialUrl so the
         * next done() checks the page again; on the first call from init, it only inflates and
         * adds the view.
         */
        fun showLoading() {
            view?.run {
                this.animate()?.run {
                    duration = 200
                    rotationY(360f)
                    setListener(AnimateListener(R.layout.url_web_view_loading) {
                        // Reload the start page once the loading view is shown again
                        loaded = false
                        webView.loadUrl(initialUrl)
                    })
                }
            } ?: run {
                view = layoutInflater.inflate(R.layout.url_web_view_loading, container, false)
                container.addView(view)
            }
        }

        init {
            showLoading()
        }
    }

    lateinit var webView: WebView
    var pagehtml: String = ""
    var title: String = ""
    /**
     * Carries no extras, so the caller reads the captured data from the storage sheet.
     */
    private val downloadIntent = Intent()

    internal fun download() {
        setResult(RESULT_OK, downloadIntent)
        finish()
    }

    internal fun onPageLoaded() {
        try {
            if (Facebook.isValidFacebookData(pagehtml, title)) {
                vaidFound = true
                loading.showDownload()
            } else
                loading.showRetry()
        } catch (e: Exception) {
        }
    }

    /**
     * Each teardown step has its own try so one failure does not skip the rest.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            webView.settings.javaScriptEnabled = false
            webView.webViewClient = null
            webView.webChromeClient = null
        } catch (e: Throwable) {
        }
        try {
            webView.loadUrl("about:blank")
        } catch (e: Throwable) {
        }

        try {
            container.removeView(webView)
        } catch (e: Throwable) {
        }
        try {
            webView.destroy()
        } catch (e: Throwable) {
        }
    }

    var currentUrl: String = ""

    var initialUrl: String = ""

    private inner class WebClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The last finished URL is tracked only until valid data is accepted.
            if (!vaidFound)
                currentUrl = url ?: currentUrl
            // Inject the bundled script that reports the page back through "mywebinterface"
            webView.loadUrl("javascript:" +
                    Streams.textOf(resources.openRawResource(R.raw.fgroups)))
        }
    }

    /**
     * These methods are called off the UI thread, which is why done() posts onPageLoaded through
     * runOnUiThread.
     */
    internal inner class WebInterface {
        @JavascriptInterface
        fun consume(htmlPart: String) {
            if (!vaidFound)
                // Each call replaces the stored HTML rather than appending, so the last part sent
                // wins.
                pagehtml = htmlPart
        }

        @JavascriptInterface
        fun done() {
            if (!vaidFound) {
                sheet.put("wvurl.title.downit", title)
                sheet.put("wvurl.body.downit", pagehtml)
            }
            // If the script calls done() twice for one load, only the first triggers the check.
            if (!loaded)
                runOnUiThread { onPageLoaded() }
            loaded = true

        }

        @JavascriptInterface
        fun title(title: String) {
            if (!vaidFound) {
                this@UrlWebViewActivity.title = title
            }
        }
    }
}


/**
 * These keys match the literals used for the intent extra, storage sheet name and stored entries
 * above.
 */
const val WEB_VIEW_URL = "wvurl.musta.donwit"
const val WEB_VIEW_RAW = "wvurl.raw..downit"
const val WEB_VIEW_BODY = "wvurl.body.downit"
const val WEB_VIEW_TITLE = "wvurl.title.downit"
const val WEB_VIEW_DATA = "wvurl.data.downit"
