/*
 * Click listener with an empty handler, so clicks on its views have no effect.
 */
package com.altedor.repodownload

import android.view.View

internal object PromptDismissClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
