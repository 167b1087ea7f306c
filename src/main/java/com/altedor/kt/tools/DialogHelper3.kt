/*
 * Builds an AlertDialog around a layout inflated from resId, handing the view and dialog to onInit
 * before anything is shown.
 */
package com.altedor.kt.tools

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

class DialogHelper3(context: Context, resId: Int, onInit: ((v: View, d: AlertDialog) -> Unit)? = null) {
    private val dialog: AlertDialog
    val view: View
    private var onok: (dialog: AlertDialog) -> Unit = { }

    init {
        val builder = AlertDialog.Builder(context)
        view = LayoutInflater.from(context).inflate(resId, null)
        builder.setView(view)

        dialog = builder.create()

        onInit?.invoke(view, dialog)
    }

    /**
     * Runs the onok callback only when ok is true, before dismissing; the default callback does
     * nothing.
     */
    fun dismiss(ok: Boolean = false) {
        if (ok) onok.invoke(dialog)
        dialog.dismiss()
    }

    fun setOnOk(onok: (dialog: AlertDialog) -> Unit) {
        this.onok = onok
    }

    fun show() {
        dialog.show()
    }
}
