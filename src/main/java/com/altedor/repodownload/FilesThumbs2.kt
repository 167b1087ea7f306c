/*
 * Builds and caches video thumbnails for a list of media, and gives each list row either its
 * cached image or a default icon. The constructor registers a scroll listener that runs onchange
 * whenever the list comes to rest. It also starts one background job that writes a PNG per media
 * into the thumbs folder and then deletes thumbnails that match no current media. updateThumb only
 * reads files that job has already written, so a row keeps the default icon until it is bound
 * again after its file exists.
 */
package com.altedor.repodownload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.util.Pair
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.altedor.tools.Async

import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use

class FilesThumbs2(val context: Main, val lm: LinearLayoutManager, val vlist: RecyclerView, val files: List<ExternalDownloadsProvider.Media>, val onchange: Runnable) {

    /**
     * Volatile because the background job reads it while the UI thread sets it through stop().
     */
    @Volatile
    private var stopped = false


    /**
     * Thumbnails are keyed by media name alone, so two media with the same name share one file
     * here.
     */
    val rootThumsDir = File(context.filesDir, "thumbs").also { it.mkdirs() }

    fun stop() {
        stopped = true
    }

    fun isRunning(): Boolean {
        return !stopped
    }

    init {

        vlist.addOnScrollListener(OnScollRecyclerList())
        try {
            Async.run {
                for (file in files) {
                    if (stopped) {
                        return@run
                    }
                    val retriever = MediaMetadataRetriever()
                    try {
                        val thumb = File(rootThumsDir, file.name)
                        // A thumbnail already on disk is kept as is and never rebuilt.
                        if (!thumb.exists()) {
                            retriever.setDataSource(context, file.uri)
                            // The time is in microseconds, so this takes the first sync frame at
                            // or after 1 ms. A file with no frame, such as audio, gets no
                            // thumbnail and keeps the default icon.
                            val bitmap = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_NEXT_SYNC) ?: continue
                            FileOutputStream(thumb).use { out ->
                                // PNG is a lossless format, the compression factor (100) is ignored
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                            }
                        }
                    } catch (e: Exception) {
                    } finally {
                        // Runs on every path, including the continue taken when no frame is found
                        // and any failure to read the file, which is then skipped.
                        retriever.release()
                    }
                }
                // Delete thumbnails whose media is no longer in the list
                try {
                    // Starts from every file in the folder and drops the names of the current
                    // media; whatever is left is stale and gets deleted.
                    val map = LinkedHashMap<String, File>()
                    val thumbFiles = rootThumsDir.listFiles()
                    if (thumbFiles != null) {
                        for (thumbFile in thumbFiles) {
                            map[thumbFile.name] = thumbFile
                        }
                    }
                    for (media in files) {
                        // Once stopped is seen, the remaining iterations of this loop and the next
                        // do nothing, so a stopped job deletes nothing further.
                        if (stopped) continue
                        map.remove(media.name)
                    }
                    for ((_, file) in map) {
                        if (stopped) continue
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                    }
                } catch (e: Throwable) {
                }
            }
        } catch (e: Throwable) {

        }

    }

    private val defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.outline_description_white_48)

    /**
     * Per position, a flag and the bitmap last stored there; drawBitmap fills it and reads it back
     * on the UI thread.
     */
    private val thumbs = ConcurrentHashMap<Int, Pair<Boolean, Bitmap?>>()
    /**
     * Stores a non-null bitmap for pos, then posts a lookup of the row currently laid out at pos,
     * so the image lands on whichever view holds that position now. An off-screen row or a pos
     * with no stored entry makes the lookup throw, and nothing is drawn. A null img redraws the
     * stored entry with FIT_CENTER.
     */
    private fun drawBitmap(thumb: ImageView, img: Bitmap?, pos: Int) {
        synchronized(this) {
            if (img != null)
                thumbs[pos] = Pair(true, img)
            context.runOnUiThread(Runnable {
                try {
                    val row = lm.findViewByPosition(pos)!!
                    val thumbView = row.findViewById<ImageView>(R.id.thumb)
                    val entry = thumbs[pos]!!
                    thumbView.setImageBitmap(entry.second)
                    thumbView.scaleType = if (img == null) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY
                } catch (e: Exception) {

                }
            })
        }
    }

    /**
     * Resets the view to the default icon with FIT_CENTER first, so a recycled row never keeps
     * another item's image, then swaps in the cached PNG stretched with FIT_XY if one exists.
     */
    fun updateThumb(thumb: ImageView, media: ExternalDownloadsProvider.Media, pos: Int) {
        try {
            thumb.setImageBitmap(defaultIcon)
            thumb.scaleType = ImageView.ScaleType.FIT_CENTER
            val img = File(rootThumsDir,media.name)
            if (img.exists()) {
                thumb.scaleType = ImageView.ScaleType.FIT_XY
                val d = Drawable.createFromPath(img.absolutePath)
                thumb.setImageDrawable(d)
            }
        } catch (e: Exception) {
        }
    }

    private inner class OnScollRecyclerList : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            synchronized(this) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> onchange.run()
                }
            }
        }

    }


}
