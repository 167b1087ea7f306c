/*
 * Shows a details screen for one downloaded file whose Uri string arrives in the
 * DOWNLOAD_FILE_PATH extra. onCreate first fills name, size and modified time, either from the
 * file itself or from a content resolver query chosen by Tools.isApi29OrMore, and then builds
 * FileInfoWindow. That inner class opens a MediaMetadataRetriever once and uses it to set the MIME
 * type, thumbnail, and for audio or video the duration and resolution rows. The retriever is
 * released after all rows are built. Every UI step swallows its own exceptions, so a failing field
 * is left blank rather than closing the screen.
 */
package com.altedor.repodownload

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toFile

import com.altedor.kt.tools.Tools
import com.altedor.tools.BytesTools
import com.altedor.tools.CustomDate

import java.util.Calendar
import java.util.Locale

class FileMoreInfoActivity : AppCompatActivity() {

    internal lateinit var file: Uri
    private var modifiedtime: Long = 0
    private var size: Long = 0
    /**
     * Defaults remain when the content resolver lookup fails: this name, size 0 and modified time
     * 0.
     */
    internal var name = "uknown"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_info_activity)
        try {
            // A missing extra, an unparseable value or, in the file branch, a non-file Uri throws
            // here and the activity closes.
            file = Uri.parse(intent.getStringExtra(DOWNLOAD_FILE_PATH))
            if (!Tools.isApi29OrMore(this)) {
                with(file.toFile()) {
                    this@FileMoreInfoActivity.size = length()
                    this@FileMoreInfoActivity.name = this.name
                    modifiedtime = lastModified()
                }
            } else {
                try {
                    // Errors inside this query are swallowed, so the screen still opens with the
                    // default values.
                    val cursor = this.contentResolver
                        .query(file, null, null, null, null)
                        ?: throw NullPointerException()
                    cursor.moveToFirst()
                    name = cursor.getString(
                        cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    )
                    size = cursor.getLong(
                        cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)
                    )
                    // stored in seconds, kept in milliseconds
                    modifiedtime = cursor.getLong(
                        cursor.getColumnIndexOrThrow("date_modified")
                    ) * 1000
                    cursor.close()
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            finish()
            return
        }
        try {
            // The constructor does all the view work in its init block.
            FileInfoWindow()
        } catch (e: Exception) {
            finish()
        }
    }

    /**
     * Property initializers run before init in declaration order, so metadata is already opened
     * when init reads it.
     */
    inner class FileInfoWindow {
        var mime = ""
        /**
         * Null when the source cannot be opened. The type then reads as "", and the other uses go
         * through !! inside a try, so the row each feeds is simply skipped.
         */
        val metadata = try {
            MediaMetadataRetriever().also {
                it.setDataSource(applicationContext, file)
            }
        } catch (e: Exception) {
            null
        }
        val mimeMap = MimeTypeMap.getSingleton()

        init {
            findViewById<TextView>(R.id.title).setText(R.string.more_info_activity_title)
            findViewById<ImageView>(R.id.back).setOnClickListener {
                finish()
            }
            findViewById<TextView>(R.id.name).text = name.replace("_", " ")
            findViewById<TextView>(R.id.size).text = BytesTools.format(size)
            // setMimeType must run first because setThumb and the duration and resolution rows
            // branch on mime.
            setMimeType()
            setThumb()
            setDate()

            if (mime.startsWith("video")) {
                try {
                    val container = findViewById<ViewGroup>(R.id.more_info_container)
                    val width = metadata!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val height = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    layoutInflater.inflate(R.layout.more_info_item, container, false)
                        .let {
                            container.addView(it)
                            it.findViewById<TextView>(R.id.key).setText(R.string.resolution_text)
                            it.findViewById<TextView>(R.id.value)
                                .text = String.format("$width x $height")
                        }
                } catch (_: Exception) {
                }
            }

            if (mime.startsWith("audio") || mime.startsWith("video")) {
                try {
                    val container = findViewById<ViewGroup>(R.id.more_info_container)
                    Calendar.getInstance().also {
                        val duration = metadata!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()

                        // Milliseconds are split into clock parts; for example 3725000 ms gives 1
                        // hour, 2 minutes and 5 seconds, shown as "01:02:05". Hours are not
                        // wrapped, so a 25 hour track shows "25".
                        val hours = duration / (60 * 60 * 1000)
                        val minutes = duration % (60 * 60 * 1000) / (60 * 1000)
                        val seconds = duration % (60 * 60 * 1000) % (60 * 1000) / (1000)

                        val durationTxt = String.format(
                            "${twoDigit(hours)}:${twoDigit(minutes)}:${twoDigit(seconds)}"
                        )
                        layoutInflater.inflate(R.layout.more_info_item, container, false)
                            .let {
                                container.addView(it)
                                it.findViewById<TextView>(R.id.key).setText(R.string.duration_text)
                                it.findViewById<TextView>(R.id.value)
                                    .text = durationTxt
                            }
                    }
                } catch (_: Exception) {
                }
            }
            // Every row above has read its metadata.
            metadata?.release()
        }

        /**
         * Pads single digits only, so 5 becomes "05" while 12 and 125 are unchanged.
         */
        fun twoDigit(value: Long) = if (value < 10L) {
            "0$value"
        } else {
            "$value"
        }

        fun setMimeType() {
            try {
                findViewById<TextView>(R.id.mime).also {
                    // If extraction fails, mime is "" and the launch button below still gets
                    // its listener.
                    mime = metadata?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: ""
                    it.text = mime
                }
                // The launch button works even when metadata was unavailable, since it passes only
                // the Uri and name.
                findViewById<View>(R.id.launch_file).setOnClickListener {
                    try {
                        FileExternalLauncher(
                            this@FileMoreInfoActivity, packageName,
                            Main.getDownloadsRoot(),
                            R.string.app_chooser_title
                        ).launch(
                            ExternalDownloadsProvider.Media(
                                file, name
                            )
                        ) {
                            // it is false when no app could be offered the file, which is reported
                            // with a short toast.
                            if (!it) {
                                Toast.makeText(
                                    applicationContext,
                                    R.string.no_available_apps, Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
        }

        fun setThumb() {
            try {
                findViewById<ImageView>(R.id.thumb).also {
                    // Audio gets a fixed icon; every other type tries a frame near 1000
                    // microseconds, and a null retriever throws, leaving the layout's default
                    // image.
                    if (mime.startsWith("audio")) {
                        it.setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.baseline_audiotrack_white_48
                            )
                        )
                    } else {
                        it.setImageBitmap(metadata!!.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_NEXT_SYNC))
                    }
                }
            } catch (e: Exception) {
            }
        }

        fun setDate() {
            try {
                findViewById<TextView>(R.id.date).also {
                    // A modified time of 0 means the lookup failed, and that value is still
                    // formatted.
                    val date = CustomDate(modifiedtime, Locale.ENGLISH)
                    it.text = String.format(
                        "${date.dayOfWeekString}, ${date.monthString} ${date.day} ${date.year}"
                    )
                }
            } catch (e: Exception) {
            }
        }


    }


}
