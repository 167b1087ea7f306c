/*
 * Click listener that starts the activity's download, the same action the loading view's download
 * button triggers.
 */
package com.altedor.repodownload

import android.view.View
import com.altedor.repodownload.UrlWebViewActivity2.RestrictedView

internal class RestrictedDownloadClick(private val restrictedView: RestrictedView): View.OnClickListener {
    override fun onClick(v: View?) {
        restrictedView.activity.download()
    }
}
