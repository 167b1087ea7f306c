/*
 * Opens a downloaded media item according to the MIME type that MediaMetadataRetriever reads from
 * the file. Video and audio get a bottom-sheet choice between the app's own player and the default
 * apps. Anything else goes straight to openFileInDefaultApp, as do files whose metadata cannot be
 * read.
 */
package com.altedor.repodownload

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import com.altedor.tools.Strings

/**
Opens the selected media appropriately based on the mime type from its metadata.
 */
class MediaLauncher(
        val app: Main,
        val bsheet: BottomSheet,
        val media: ExternalDownloadsProvider.Media
        ) {
    /**
     * This stays true when metadata extraction throws, so unreadable files fall back to the
     * default app.
     */
    private var openWithDefault: Boolean = true
    var mime: String = ""

    init {
        val meta = MediaMetadataRetriever()
        try {
            meta.setDataSource(app, media.uri);
            // extractMetadata can return null when the file has no MIME key. The trim then throws
            // and is caught, which leaves mime empty and openWithDefault true.
            mime = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).trim()

            openWithDefault = if (mime.startsWith("video") || mime.startsWith("audio"))
                false
            else
                true
        } catch (e: Exception) {
        } finally {
            // The release is in finally, so the retriever is freed whether extraction succeeded or
            // threw.
            meta.release()
        }

        if (!openWithDefault) {
            // audio files are opened with the video player as well
            val isAudio = false
            // The sheet's contents are replaced with the two choices, and both choices hide the
            // sheet before opening anything.
            bsheet.replace {
                val d = app.layoutInflater.inflate(R.layout.open_withapp_view, it, false) as ViewGroup;
                d.findViewById<View>(R.id.open_with_downit_player).setOnClickListener {
                    bsheet.hide { }
                    try {
                        if (isAudio)
                            openWithAudioPlayer()
                        else
                            openWithVideoPlayer()
                    } catch (e: Exception) {
                        // If the chosen player throws while starting, the video player is tried
                        // once more as a fallback.
                        openWithVideoPlayer()
                    }
                }
                d.findViewById<View>(R.id.open_with_default_apps).setOnClickListener {
                    bsheet.hide { }
                    app.openFileInDefaultApp(media)
                }
                it.addView(d);
            }
        } else {
            try {
                app.openFileInDefaultApp(media)
            } catch (e: Exception) {
            }
        }

    }

    /**
     * Decides whether the selected file seems to be audio
     */
    private fun isAudioFile(): Boolean {
        var ret: Boolean = false;
        try {
            val ext = Strings.pickExtensionOfUri(media.name);
            val extensionMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)


            // The result is true when the metadata MIME type starts with "audio", or when the
            // extension's MIME type is audio and not an ogg type. Otherwise only extensions ending
            // in ".opus", ".aac" or ".mp3" count. Example: mime "video/ogg" with extension MIME
            // "audio/ogg" falls through to that extension check.
            ret = if ((mime.isEmpty() || !mime.startsWith("audio"))
                    && (extensionMime == null || extensionMime.endsWith("ogg") || !extensionMime.startsWith("audio")))
                ext != null && (ext.endsWith(".opus") || ext.endsWith(".aac") || ext.endsWith(".mp3"))
            else
                true
        } catch (e: Exception) {
        }
        return ret
    }

    /**
     * Opens the selected media with the app's video player.
     */
    internal fun openWithVideoPlayer() {
        try {
            val intent = Intent(app, VideoPlayer2::class.java)
            // The URI is passed as a string under these extra keys, and request code 1900 tags the
            // result that comes back to Main.
            intent.putExtra("musta.player", media.uri.toString())
            intent.putExtra("memustaapps.downit.TITLE", media.name)
            app.startActivityForResult(intent, 1900)
        } catch (e: Exception) {
        }
    }

    internal fun openWithAudioPlayer() {
    }
}
