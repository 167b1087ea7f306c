/*
 * Shows a dialog as soon as it is constructed, with the given string resource as its text and an
 * ok button that closes it.
 */
package com.altedor.repodownload

import android.view.View
import android.widget.TextView
import com.altedor.kt.tools.DialogHelper3

class AlertDialog(val app: Main, val message: Int) {
    init {
        DialogHelper3(app, R.layout.restrictions_messege_view2) { view, dialog ->
            view.findViewById<TextView>(R.id.message).setText(message)
            view.findViewById<View>(R.id.ok).setOnClickListener { dialog.dismiss() }
        }.show()
    }
}
