/*
 * Acts as a string supplier that returns the loader's stringfyDashFormatData result for the fixed
 * argument "c" on every call.
 */
package com.altedor.repodownload

import com.altedor.repodownload.UrlWebViewActivity2.BaseScriptLoader

internal class DashFormatDataProvider(private val loader: BaseScriptLoader): () -> String {
    override fun invoke(): String {
        return loader.stringfyDashFormatData("c")
    }
}
