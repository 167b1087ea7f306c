/*
 * Loads the yra raw script into the web view with the info placeholder replaced by the message
 * verbatim; no quotes are added, so the message becomes script source as-is.
 */
package com.altedor.repodownload

import com.altedor.repodownload.UrlWebViewActivity2.WebInterface4

internal class LogScriptRunnable(private val webInterface4: WebInterface4, private val message: String): Runnable {
    override fun run() {
        webInterface4.activity.loadScript(webInterface4.activity.webView, R.raw.yra){
            it.replace(RESTRICTED_VIDEO_INFO_KEY, message)
        }
    }
}
