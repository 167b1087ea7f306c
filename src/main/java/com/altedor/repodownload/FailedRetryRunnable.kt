/*
 * Sends the activity's info request again, but only if the activity is not marked destroyed when
 * the runnable runs.
 */
package com.altedor.repodownload

import com.altedor.repodownload.UrlWebViewActivity2.WebInterface

internal class FailedRetryRunnable(private val webInterface: WebInterface): Runnable {
    override fun run() {
        if (!webInterface.activity.isActivityDestroyed){
            webInterface.activity.sendGetInfoRequest()
        }
    }
}
