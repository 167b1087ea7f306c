/*
 * Loads the yby raw script into the activity's web view with its embed placeholder replaced by the
 * initial URL, inserted unquoted.
 */
package com.altedor.repodownload

internal class HandleScriptRunnable(private val activity: UrlWebViewActivity2): Runnable {
    override fun run() {
        activity.loadScript(activity.webView, R.raw.yby){
            it.replace(EMBED_VIDEO_ID_KEY, activity.initialUrl)
        }
    }
}
