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
    /**
     * The dialog shows as soon as this object is built. onOk runs only after OK dismisses it, and
     * cancel only dismisses.
     */
    init {
        DialogHelper3(context, R.layout.operation_dialog) { d, dl ->
            d.findViewById<TextView>(R.id.title).setText(title)
            d.findViewById<TextView>(R.id.message).setText(message)
            d.findViewById<View>(R.id.ok).setOnClickListener {
                dl.dismiss()
                onOk()
            }
            d.findViewById<View>(R.id.cancel).setOnClickListener {
                dl.dismiss()
            }
        }.show()
    }
}
