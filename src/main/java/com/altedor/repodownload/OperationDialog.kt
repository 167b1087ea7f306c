/*
 * Shows a confirmation dialog built from title and message string resources. OK dismisses the
 * dialog and runs onOk, while cancel only dismisses it.
 */
package com.altedor.repodownload

import android.content.Context
import android.view.View
import android.widget.TextView
import com.altedor.kt.tools.DialogHelper3

class OperationDialog(
        val context: Context,
        val title: Int,
        val message: Int,
        val onOk: () -> Unit) {
    init {
        DialogHelper3(context, R.layout.operation_dialog) { view, dialog ->
            view.findViewById<TextView>(R.id.title).setText(title)
            view.findViewById<TextView>(R.id.message).setText(message)
            view.findViewById<View>(R.id.ok).setOnClickListener {
                // The dialog is dismissed before onOk, so the callback runs after the dialog has
                // closed.
                dialog.dismiss()
                onOk()
            }
            view.findViewById<View>(R.id.cancel).setOnClickListener {
                dialog.dismiss()
            }
        }.show()
    }
}
