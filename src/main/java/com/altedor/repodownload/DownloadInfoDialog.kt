/*
 * Replaces the bottom sheet's content with a confirmation panel for one remote file. The file's
 * name and size go to a DownloadInfoViewStateController, whose view sits inside the panel.
 */
package com.altedor.repodownload

import android.view.View
import android.view.ViewGroup
import com.altedor.tools.RemoteFileTools

class DownloadInfoDialog(
    val app: Main,
    val sheetView: BottomSheet,
    val info: RemoteFileTools.RemoteFileInfo
) {
    init {
        sheetView.replace {
            val view = app.layoutInflater.inflate(
                R.layout.download_info_dialog_wrapper2, it, false
            )

            it.addView(view)

            val container = view.findViewById<ViewGroup>(R.id.container)
            val controller = DownloadInfoViewStateController(container, info.name)
            controller.updateState(info.length)
            container.addView(controller.view)

            view.findViewById<View>(R.id.ok).setOnClickListener {
                // While the controller reports too little storage space, ok does nothing and the
                // sheet stays open.
                if (!controller.isHaveNoStorageSpace) {
                    app.download(info.name, info.url)
                    // The download has already been started before the sheet slides away.
                    sheetView.hide { }
                }
            }

            view.findViewById<View>(R.id.cancel).setOnClickListener {
                sheetView.hide { }
            }
        }
    }
}
