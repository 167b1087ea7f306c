/*
 * Injects the yavr raw script into the activity's web view, first replacing its itag and URL
 * placeholders with the given values wrapped in double quotes as string literals.
 */
package com.altedor.repodownload

import com.altedor.repodownload.UrlWebViewActivity2.WebInterface4

internal class AddLinkRunnable(private val webInterface4: WebInterface4, private val itag: String, private val url: String): Runnable {
    override fun run() {
        webInterface4.activity.loadScript(webInterface4.activity.webView, R.raw.yavr){
            it.replace(RESTRICTED_VIDEO_ITAG_KEY, "\"$itag\"")
                .replace(RESTRICTED_VIDEO_URL_KEY, "\"$url\"")
        }
    }
}
