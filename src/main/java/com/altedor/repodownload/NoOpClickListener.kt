/*
 * Click listener whose handler does nothing, so clicks on its views have no effect.
 */
package com.altedor.repodownload

import android.view.View

internal object NoOpClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
