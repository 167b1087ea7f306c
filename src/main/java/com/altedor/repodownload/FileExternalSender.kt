/*
 * Shares a downloaded media item with other apps through a system chooser, reporting through a
 * callback whether the chooser was shown. send picks a fallback MIME type from the file extension,
 * buildIntent makes an ACTION_SEND intent for the item's content Uri, and launchIntentActivity
 * starts the chooser only when some activity can handle that intent. Any exception on the way,
 * including one from the chooser launch, reaches the callback as false.
 */
package com.altedor.repodownload

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.altedor.kt.tools.Tools

import java.io.File
import java.util.Locale

/**
 * provider is the prefix of the FileProvider authority, and rootPath is the folder joined with the
 * media name to get a file path when the direct Uri is not used.
 */
class FileExternalSender(
    val context: Context,
    val provider: String,
    val chooserTitleResId: Int,
    val rootPath: String
) {

    fun send(
        media: ExternalDownloadsProvider.Media,
        onLaunch: ((Boolean) -> Unit)
    ) {
        // The callback is invoked exactly once, with true only when the chooser was started.
        try {
            val mime = getMimeTypeOf(media.name)
            onLaunch(open(rootPath + "/" + media.name, mime, media))
        } catch (e: Exception) {
            onLaunch(false)
        }
    }

    private fun getMimeTypeOf(name: String) = try {
        val lastIndexOfDot = name.lastIndexOf(".")
        if (lastIndexOfDot <= 0 || lastIndexOfDot + 1 >= name.length) {
            throw Exception()
        }
        // Lowercasing with Locale.ENGLISH keeps the result independent of the device language, so
        // "CLIP.OPUS" matches "opus".
        val type = when (name.substring(lastIndexOfDot + 1).lowercase(Locale.ENGLISH)) {
            "aac", "oga", "opus" -> {
                // these extensions are mapped to a generic audio type
                "audio/*"
            }
            else -> {
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(lastIndexOfDot + 1).lowercase(Locale.ENGLISH))
            }
        }
        if (type == null) {
            throw Exception()
        }
        type
    } catch (e: Exception) {
        "*/*"
    }

    private fun open(path: String, mime: String, mediaFile: ExternalDownloadsProvider.Media) = launchIntentActivity(
        buildIntent(path, mime, mediaFile)
    )

    /**
     * The check resolves the plain intent rather than the chooser, so false means no installed app
     * accepts this type and Uri.
     */
    private fun launchIntentActivity(intent: Intent): Boolean {
        val chooser = Intent.createChooser(
            intent,
            context.resources.getString(chooserTitleResId)
        )
        val hasDefault = intent.resolveActivity(context.packageManager) != null
        if (hasDefault) {
            context.startActivity(chooser)
            return true
        }
        return false
    }

    /**
     * When Tools.isApi29OrMore is true the Media's own Uri is shared; otherwise the path under
     * rootPath is turned into a content Uri through the "<provider>.fileprovider" authority.
     */
    private fun buildIntent(
        path: String,
        mimeType: String,
        mediaFile: ExternalDownloadsProvider.Media
    ): Intent {
        val uri = when (Tools.isApi29OrMore(context)) {
            true -> mediaFile.uri
            false -> File(path).let {
                FileProvider.getUriForFile(
                    context,
                    provider + ".fileprovider",
                    it
                )
            }
        }
        return Intent(Intent.ACTION_SEND).also {
            // The type read from the media itself takes priority; the extension-based type is used
            // when the read fails, returns null or returns an empty string.
            val mimeFromSystem = try {
                MediaMetadataRetriever().let { retriever ->
                    try {
                        retriever.setDataSource(context, uri)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    } finally {
                        retriever.release()
                    }
                }
            } catch (e: Exception) {
                ""
            }
            val mime = if (mimeFromSystem.isNullOrEmpty()) {
                mimeType
            } else {
                mimeFromSystem
            }
            it.setDataAndType(uri, mime)
            it.putExtra(Intent.EXTRA_STREAM, uri)
            // The grant flags let the receiving app open the content Uri through this intent.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
    }
}
