/*
 * Opens a downloaded file in another app through a system chooser. launchImp guesses a MIME type
 * from the file name and builds an ACTION_VIEW intent. The content URI comes from the FileProvider
 * when requested or below API 29, and from the media's own URI otherwise. The MIME type is then
 * refined from the media metadata. onLaunch reports whether a chooser was started, and any
 * exception reports false.
 */
package com.altedor.repodownload

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.altedor.kt.tools.Tools
import java.io.File

class FileExternalLauncher(val context: Context, val provider: String, val root: File, val chooserTitleResId: Int) {
    fun launch(media: ExternalDownloadsProvider.Media, onLaunch: (Boolean) -> Unit) {
        launchImp(media, false, onLaunch)
    }

    fun launchWithAppProvider(media: ExternalDownloadsProvider.Media, onLaunch: (Boolean) -> Unit) {
        launchImp(media, true, onLaunch)
    }

    /**
     * onLaunch is called exactly once: true when a chooser starts, false when nothing resolves or
     * any step throws.
     */
    private fun launchImp(media: ExternalDownloadsProvider.Media, appProviderOnly: Boolean, onLaunch: (Boolean) -> Unit) {
        try {
            val mediaMime = getMimeTypeOf(media.name)

            onLaunch( launchIntentActivity(buildIntent(root.path + "/" + media.name, mediaMime,  media,appProviderOnly)))
        } catch (e: Exception) {
            onLaunch(false)
        }
    }

    private fun getMimeTypeOf(name: String): String {
        try {
            val i = name.lastIndexOf(".")
            if (i > 0 && i + 1 < name.length) {
                var ext = name.substring(i + 1).toLowerCase()
                val mimeType = if (ext == "aac" || ext == "oga" || ext == "opus") {
                    "audio/*"
                } else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                return mimeType ?: throw Exception()

            }
        } catch (e: Exception) {
        }

        return "*/*"
    }

    fun launchIntentActivity( intent: Intent): Boolean {
        val chooserTitle = context.getResources().getString(chooserTitleResId)
        val chooser = Intent.createChooser(intent, chooserTitle)
        // Resolution is checked on the plain intent rather than the chooser, so false means no
        // installed app handles this URI and type.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(chooser)
            return true
        }
        return false
    }


    private fun buildIntent(path: String, mediaMime: String, media: ExternalDownloadsProvider.Media, appProviderOnly: Boolean = false): Intent {
        // The authority must match the manifest provider; getUriForFile throws for files outside
        // its configured paths, which launchImp reports as false.
        val uri = if (appProviderOnly || !Tools.isApi29OrMore(context)) {
            val file = File(path)
            FileProvider.getUriForFile(context, "com.altedor.repodownload.fileprovider", file)
        } else media.uri

        if (uri == null) throw NullPointerException()

        return newIntent(uri, mediaMime)
    }

    private fun newIntent(uri: Uri, mediaMime: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        var mime = mediaMime
        // The metadata MIME overrides the name-based guess only when non-empty; failures keep the
        // guess, and finally releases the retriever either way.
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            val mimeFound: String? = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            if (mimeFound != null && mimeFound.isNotEmpty()) mime = mimeFound
        } catch (e: Exception) {
        } finally {
            mmr.release()
        }
        intent.setDataAndType(uri, mime)
        // The grant flags let the chosen app access the content URI, and NO_HISTORY keeps the
        // viewer out of the back stack.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        return intent
    }
}
