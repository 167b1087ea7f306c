/*
 * Constructing it fills the bottom sheet with the loading layout, registers onhide for when the
 * sheet hides, then calls onShow.
 */
package com.altedor.repodownload

class LoadingDialog(val app: Main, val sheetView: BottomSheet, val onhide: () -> Unit = {}, val onShow: () -> Unit = {}) {


    init {
        sheetView.replace {
            sheetView.setOnHideAction(onhide)
            it.addView(app.layoutInflater.inflate(R.layout.loading2, it, false))
            onShow()
        }

    }

}
