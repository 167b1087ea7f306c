/*
 * Starts downloads through DownloadHandler after two checks: external storage must be usable when
 * the root dir is external, and storage permission must be granted. A failed check reports
 * INVALID_STORAGE or STORAGE_PERMISSION to the onFail listener. A successful start calls
 * onDownloadStart with the URL from UserUrlStateMonitorService.mInitialUrl, the name and the
 * download id. The constructor sends that callback to the MainInit context by default. downloadNow
 * returns the id directly, while download with a null name lets the handler resolve the name
 * through a callback.
 */
package com.altedor.repodownload

import android.widget.Toast
import com.altedor.kt.tools.Tools
import com.altedor.tools.DownloadHandler

class Downloader(val context: MainInit) {

    private var onDownloadStart: (sourceUrl: String, name: String, downloadId: Long) -> Unit =
            { s: String, n: String, l: Long -> }

    init {
        setOnDownloadStart(context::onDownloadStart)
    }

    fun setOnDownloadStart(action: (sourceUrl: String, name: String, downloadId: Long) -> Unit) {
        onDownloadStart = action
    }

    private var onFail: (Int) -> Unit = {}
    fun setOnFailListener(action: (Int) -> Unit) {
        onFail = action
    }

    /**
     * A null name makes the handler work out the file name itself.
     */
    fun download(url: String, onFail: Runnable) = download(null, url, onFail)

    fun download(name: String, url: String) = download(name, url, null)

    fun downloadNow(name: String, url: String): Long {
        // The source URL is captured before the checks, at call time.
        val sourceUrl = UserUrlStateMonitorService.mInitialUrl
        if (MainInit.isRootDirIsExternal() && !MainInit.isUsableExternalStorage()) {
            onFail(INVALID_STORAGE)
            // -1 marks a failed storage check, in place of a download id.
            return -1
        }

        if (!Tools.haveStoragePermission(context)) {
            onFail(STORAGE_PERMISSION)
            // Unlike the storage case, a missing permission both notifies the listener and throws.
            throw IllegalStateException()
        }
        Toast.makeText(context, R.string.prepare_download, Toast.LENGTH_LONG).show()
        val downloadHandler = DownloadHandler(context, "", "download via RepoDownload app", false)

        // The id is returned unchanged after the start callback has received it.
        return downloadHandler.download(name, url).also {
            onDownloadStart(sourceUrl, name, it)
        }
    }

    fun download(name: String?, url: String, onFailRunnable: Runnable?) {
        val sourceUrl = UserUrlStateMonitorService.mInitialUrl
        if (MainInit.isRootDirIsExternal() && !MainInit.isUsableExternalStorage()) {
            onFail(INVALID_STORAGE)
            return
        }
        if (Tools.haveStoragePermission(context)) {
            Toast.makeText(context, R.string.prepare_download, Toast.LENGTH_LONG).show()
            val downloadHandler = DownloadHandler(context, "RepoDownload", "download via RepoDownload app")

            // If the handler cannot resolve a name, only onFailRunnable runs; onFail and
            // onDownloadStart are not called.
            if (name == null) {
                downloadHandler.download(url, object : DownloadHandler.OnGettingNameListener {
                    override fun onGetName(name: String?, downloadId: Long) {
                        if (name == null) {
                            onFailRunnable?.run()
                            return
                        }
                        onDownloadStart(sourceUrl, name, downloadId)
                    }
                })
            } else
                onDownloadStart(sourceUrl, name, downloadHandler.download(name, url))
        } else
            onFail(STORAGE_PERMISSION)
    }

}
