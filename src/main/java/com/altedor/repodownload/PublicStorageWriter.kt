/*
 * Copies a finished file from the app's own folder into public shared storage, reporting the final
 * name, copy progress and honouring a stop request along the way. On API 29 and above it inserts a
 * hidden MediaStore Downloads entry under Download/RepoDownload, streams the bytes into it and
 * then un-hides it. On older versions it writes straight into root under the same name. Both paths
 * copy in 2048-byte chunks, poll isStopped before each chunk and scale progress by
 * COPY_PROGRESS_PERCENT.
 */
package com.altedor.repodownload

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import com.altedor.kt.tools.Tools
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
* Handles moving the file from app-specific folder to public Download folder
* */
class PublicStorageWriter @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
/**
 * All the work runs from init, so building this object copies the file on the calling thread.
 * A failed or stopped copy leaves the constructor with its exception.
 */
constructor(val applicationContext: MainInit,
                                   val root: File,
                                   val file: File,
                                   val copyHelper: YoutubeDashHandler.CopyingProgressListener,
                                   val isStopped: () -> Boolean,
                                   val namelistener: (name: String) -> Unit
) {

    /**
     * Read once before copying and used to divide each progress report: a 5000-byte file reports
     * 2048/5000, 4096/5000 and 5000/5000 of COPY_PROGRESS_PERCENT. An empty file never reports,
     * since its first read returns -1.
     */
    val totalLength = file.length()

    init {
        // Only the older path writes into root; the MediaStore path ignores it.
        if (Tools.isApi29OrMore(applicationContext)) {
            doApi29MovingTask()
        } else {
            doOtherMovingTask()
        }
    }

    /**
     * For api version below 29
     * */
    private fun doOtherMovingTask() {
        try {
            // The original name is reported because this path keeps it unchanged, and a listener
            // failure is swallowed so it cannot stop the copy.
            namelistener(file.name)
        }catch (e: Throwable) {}

        // A failed copy leaves with its exception, so the caller never takes it for a finished one.
        // FileOutputStream truncates an existing file of the same name in root.
        val outStream = FileOutputStream(File(root, file.name))
        outStream.use { outstrm ->
            FileInputStream(file).use {
                var len = 0
                while (true) {
                    // Checked before every chunk, so a stop takes effect within 2048 bytes and
                    // leaves the bytes already written in root.
                    if (isStopped()) throw IOException("stopped")
                    val data = ByteArray(2048)
                    val readedLen = it.read(data)
                    if (readedLen > 0) {
                        len += readedLen
                        outstrm.write(data, 0, readedLen)
                        try {
                            copyHelper.onCopyProgressChanged(
                                len.toDouble() / totalLength * COPY_PROGRESS_PERCENT
                            )
                        } catch (e: Throwable) {}
                    } else {
                        break
                    }
                }
            }
        }
    }

    /**
     * With scoped storage for api version 29 and above
     * */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    private fun doApi29MovingTask() {
        val resolver = applicationContext.contentResolver
        val downloadFolderUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        val cv = ContentValues().apply {
            put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                file.name
            )
            // Keeps the entry hidden from other apps until the flag is cleared after a complete
            // copy.
            put(MediaStore.DownloadColumns.IS_PENDING, 1)
            put(MediaStore.DownloadColumns.RELATIVE_PATH,"Download/RepoDownload")
            put(MediaStore.MediaColumns.SIZE, file.length())
        }

        var appendNumber = 0
        var newname = file.name
        var newUri: Uri?

        // Prefix "(n)" to the name until the insert succeeds
        while (true) {
            newUri = resolver.insert(downloadFolderUri, cv)
            // The plain name is tried first, then "(1)" through "(1001)", so at most 1002 inserts
            // happen before giving up.
            if (newUri != null || appendNumber > 1000) {
                break
            } else {
                appendNumber++
                newname = "($appendNumber)${file.name}"
                cv.put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    newname
                )
            }
        }
        // Both checks are needed because a successful insert of "(1001)" also leaves appendNumber
        // above 1000.
        if (appendNumber > 1000 && newUri == null) {
            Toast.makeText(applicationContext,
                "failed, too many files with same name under Download/RepoDownload", Toast.LENGTH_LONG)
                .show()
            return
        }
        // Reported only after an insert succeeded, so the listener gets the name the entry really
        // has, such as "(2)app.apk" for app.apk.
        namelistener(newname)

        try {
            resolver.openFileDescriptor(newUri as Uri, "w").use { descr ->
                val outStream = FileOutputStream(descr!!.fileDescriptor)
                outStream.use { outstrm ->
                    FileInputStream(file).use {
                        var len = 0
                        while (true) {
                            if (isStopped()) throw IOException("stopped")
                            val data = ByteArray(2048)
                            val readedLen = it.read(data)
                            if (readedLen > 0) {
                                len += readedLen
                                outstrm.write(data, 0, readedLen)
                                try {
                                    copyHelper.onCopyProgressChanged(
                                        len.toDouble() / totalLength * COPY_PROGRESS_PERCENT
                                    )
                                } catch (e: Throwable) {}
                            } else {
                                break
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failed or stopped copy leaves no hidden, partly written entry behind.
            resolver.delete(newUri as Uri, null, null)
            // Rethrowing makes the constructor fail, as it does on the older path.
            throw e
        }

        // Clearing first makes the update change only IS_PENDING and leave the name, path and size
        // as inserted.
        cv.clear()
        cv.put(MediaStore.DownloadColumns.IS_PENDING, 0)
        resolver.update(newUri, cv, null, null)
    }
}
