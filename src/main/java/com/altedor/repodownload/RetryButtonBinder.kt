/*
 * Given a view, sets a click listener that shows the loading state again; rebinding replaces any
 * earlier listener.
 */
package com.altedor.repodownload

import android.view.View
import com.altedor.repodownload.UrlWebViewActivity2.LoadingView

internal class RetryButtonBinder(private val loadingView: LoadingView): (View) -> Unit{
    override fun invoke(it: View) {
        it.setOnClickListener {
            loadingView.showLoading()
        }
    }
}
