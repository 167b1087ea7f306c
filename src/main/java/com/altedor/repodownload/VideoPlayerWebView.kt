/*
 * Shows an HTML page bundled as a raw resource in a WebView with JavaScript enabled, and exposes
 * the mywebinterface bridge to the page. The intent supplies the initial URL and the resource id.
 * The base URL is built from the host address that Main.DownloadsWifiServiceManager reports.
 * Through getData the page can ask for the initial URL. The other bridge methods, the page client
 * and onPageLoaded have empty bodies or only call super.
 */
package com.altedor.repodownload

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.kt.tools.Streams

/**
 * Keys for the intent extras and the storage sheet name.
 */
private const val URLWV = "wvurl.musta.donwit"
private const val RAW_FILE_WV = "wvurl.raw..downit"
private const val URL_WEBVIEW_SERVICE = "wvurl.data.downit"

class VideoPlayerWebView : AppCompatActivity() {
    lateinit var container: ViewGroup
    lateinit var sheet : PrivateStorageSheet
    lateinit var webView : WebView
    var rawResId : Int = 0
    var pagehtml = ""
    // Setter keeps the JVM name setTitle; Activity.getTitle() is final, so the getter differs
    @set:JvmName("setTitle")
    var pageTitle = ""
    private val downloadIntent = Intent()
    var currentUrl = ""
    var initialUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)
        container = findViewById(R.id.container)
        sheet = PrivateStorageSheet(
            this,
            URL_WEBVIEW_SERVICE
        )
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.addJavascriptInterface(WebInterface(), "mywebinterface")
        try {
            // A missing URL extra makes !! throw, and the catch then skips loading, leaving the
            // WebView empty.
            currentUrl = intent.getStringExtra(URLWV)!!
            initialUrl = currentUrl
            // The default of -1 is no valid resource, so openRawResource throws and nothing loads.
            rawResId = intent.getIntExtra(RAW_FILE_WV,-1)
            // Relative URLs and the page origin resolve against the service host given here.
            webView.loadDataWithBaseURL("http://" + Main.DownloadsWifiServiceManager.getServiceHostAddress(), Streams.textOf(
                    resources.openRawResource(rawResId)), "text/html", "utf-8", null)
        } catch (_: java.lang.Exception) {}
    }
    /**
     * Returns RESULT_OK with downloadIntent to the caller and closes the activity.
     */
    private fun download() {
        setResult(Activity.RESULT_OK,downloadIntent)
        finish()
    }
    override fun onDestroy() {
        super.onDestroy()

    }
    private fun onPageLoaded() {
    }
    private inner class WebClient internal constructor() : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }
    }
    private inner class WebInterface internal constructor() {

        @JavascriptInterface
        fun getData() : String {
            return try {
                "/" + initialUrl
            } catch (e : java.lang.Exception) {
                ""
            }
        }
        @JavascriptInterface
        fun consume(htmlPart : String) {

        }

        @JavascriptInterface
        fun title(titleText : String) {

        }
        @JavascriptInterface
        fun done() {

        }
        @JavascriptInterface
        fun failed() {

        }

    }
}
