/*
 * Shows the prepare-download dialog as soon as it is constructed. OK dismisses the dialog and runs
 * onok, cancel only dismisses it, and hide lets the caller close it early through the helper.
 */
package com.altedor.repodownload

import android.app.Activity
import android.view.View
import com.altedor.kt.tools.DialogHelper3

class PrepareDownloadDialog(activity: Activity, onok: Runnable) {
    var helper: DialogHelper3

    init {
        helper = DialogHelper3(activity, R.layout.prepare_download_dialog) { view, dialog ->
            view.findViewById<View>(R.id.ok).setOnClickListener {
                dialog.dismiss()
                onok.run()
            }
            view.findViewById<View>(R.id.cancel).setOnClickListener {
                dialog.dismiss()
            }
        }
        helper.show();
    }

    fun hide() {
        helper.dismiss()
    }

}
