/*
 * Unlike the other binders, this ignores the view and, on invocation rather than on click, clears
 * the loaded flag and reloads the initial URL.
 */
package com.altedor.repodownload

import android.view.View
import com.altedor.repodownload.UrlWebViewActivity2.LoadingView

internal class ReloadButtonBinder(private val loadingView: LoadingView): (View) -> Unit {
    override fun invoke(it: View) {
        loadingView.activity.loaded = false
        loadingView.activity.webView.loadUrl(loadingView.activity.initialUrl)
    }
}
