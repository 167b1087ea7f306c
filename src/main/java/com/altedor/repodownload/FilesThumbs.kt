/*
 * Loads and caches list thumbnails for media rows of a RecyclerView. updateThumb first shows a
 * default icon, then either applies a cached image or, on first sight of a position, stores a
 * placeholder entry and extracts a video frame on a background task. drawBitmap stores a real
 * frame in the cache and posts a UI-thread update to whatever row view is currently at that
 * position. The scroll listener runs onchange each time scrolling stops.
 */
package com.altedor.repodownload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Pair
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.altedor.tools.Async

import java.util.concurrent.ConcurrentHashMap

class FilesThumbs(
    val context: Main,
    val lm: LinearLayoutManager,
    val vlist: RecyclerView,
    val onchange: Runnable
) {

    private val defaultIcon = with(context) {
        BitmapFactory.decodeResource(resources, R.drawable.outline_description_white_48)
    }
    /**
     * Keyed by adapter position; first is true for an extracted frame and false for the
     * placeholder icon, which decides FIT_XY versus FIT_CENTER scaling.
     */
    private val thumbs = ConcurrentHashMap<Int, Pair<Boolean, Bitmap?>>()


    init {
        vlist.addOnScrollListener(
            OnScollRecyclerList()
        )
    }

    /**
     * A null img keeps the placeholder entry, so the row shows the default icon. If the row has
     * scrolled off screen the lookup throws and is ignored; the cached frame is applied on the
     * next bind instead.
     */
    private fun drawBitmap(thumb: ImageView, img: Bitmap?, pos: Int) {
        synchronized(this) {
            if (img != null) {
                thumbs.put(pos, Pair(true, img))
            }
            context.runOnUiThread(Runnable {
                try {
                    lm.findViewByPosition(pos)!!.also {
                        it.findViewById<ImageView>(R.id.thumb)!!.also {
                            val entry = thumbs.get(pos)!!
                            it.setImageBitmap(entry.second)
                            it.scaleType = if (img == null) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY
                        }
                    }
                } catch (e: Exception) {
                }
            })
        }
    }

    /**
     * The view may be reused for another position, so it is reset to the default icon before any
     * cached or loaded image is applied.
     */
    fun updateThumb(thumb: ImageView, media: ExternalDownloadsProvider.Media, pos: Int) {
        try {
            thumb.setImageBitmap(defaultIcon)
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER)
            val entry = thumbs.get(pos)
            if (entry == null) {
                // Storing the placeholder before starting the task stops later binds of the same
                // position from starting a second extraction.
                thumbs.put(pos, Pair(false, defaultIcon))
                try {
                    Async.run(Runnable() {
                        try {
                            val img = MediaMetadataRetriever().let {
                                try {
                                    it.setDataSource(context, media.uri)
                                    it.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_NEXT_SYNC)
                                } finally {
                                    it.release()
                                }
                            }
                            synchronized(this@FilesThumbs) {
                                drawBitmap(thumb, img, pos)
                            }
                        } catch (e: Exception) {
                            // Extraction failures still trigger a redraw, which shows the
                            // placeholder icon.
                            drawBitmap(thumb, null, pos)
                        }
                    })
                } catch (e: Throwable) {
                }
            } else if (entry?.second != null) {
                thumb.setImageBitmap(entry.second)
                // A cached extracted frame is stretched to fill the view, while the placeholder
                // icon stays centered.
                if (entry.first == true) {
                    thumb.setScaleType(ImageView.ScaleType.FIT_XY)
                } else {
                    thumb.setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
            }
        } catch (e: Exception) {
        }
    }

    private inner class OnScollRecyclerList : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            synchronized(this) {
                // onchange runs only when scrolling settles, not on every scrolled pixel.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onchange.run()
                }
            }
        }
    }

}
