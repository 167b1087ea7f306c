/*
 * Asks for confirmation and, once confirmed, removes the adapter's selected downloads, then
 * refreshes the list and shows a toast.
 */
package com.altedor.repodownload

import android.widget.Toast

class DeleteDownlaods(
    val app: Main,
    adapter: Main.DownloadsFolderAdapter
) {
    init {
        OperationDialog(app, R.string.remove_all_downloads_title,
            R.string.remove_all_downloads_text) {
            // Any exception is dropped, so the refresh and toast still run.
            try {
                adapter.removeSelected()
            } catch (e: Exception) {
            }
            app.refreshList()
            Toast.makeText(app, R.string.delete_completed, Toast.LENGTH_LONG).show()
        }
    }
}
