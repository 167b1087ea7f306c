/*
 * Shows the downloads run by the system DownloadManager as a list with progress, speed and byte
 * counts, and lets the user cancel or open each one. onCreate builds a ProgressRefresher, which
 * loads the download ids in the background and wraps each in a Progress. Each Progress polls
 * DownloadManager on its own thread and reports to a ProgressListenerBase bound to its row, which
 * updates the views on the UI thread. Reaching 100% or cancelling a download reloads the whole
 * list with new Progress objects, and onDestroy stops the pollers of the current list.
 */
package com.altedor.repodownload

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.altedor.kt.tools.BannerAdsLoader
import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.tools.Async
import com.altedor.tools.BytesTools
import com.altedor.tools.DownloadFile
import com.altedor.tools.UTF8Decoder
import java.io.File

const val DOWNLOADS_INFO_SHEET = "com.altedor.repo_ds_info"

class InProgressDownloadsActivity : AppCompatActivity() {

    private lateinit var refresher: ProgressRefresher
    private lateinit var downloads: PrivateStorageSheet
    private lateinit var manager: DownloadManager
    lateinit var banner: BannerAdsLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        downloads = PrivateStorageSheet(this, "com.altedor.repo_ds_info")

        setContentView(R.layout.downloadings_dialog)

        findViewById<View>(R.id.back).setOnClickListener {
            finish()
        }

        // banner must be set before refresher is built, because the ProgressRefresher constructor
        // loads ads through it.
        banner = BannerAdsLoader(this)
        refresher = ProgressRefresher()
        manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // progressAdapter is assigned only after the first background load finishes. Reading it earlier
            // throws, and this catch absorbs that.
            refresher.progressAdapter.stopAll()
        } catch (ignored: Exception) {
        }

    }

    /**
     * Built once in onCreate; its constructor looks up views and starts the first load, so the
     * content view must already be set.
     */
    inner class ProgressRefresher {
        lateinit var list: RecyclerView
        lateinit var progressAdapter: ProgressAdapterWrapper

        init {
            val container = findViewById<ViewGroup>(R.id.container)

            banner.loadAds(container.findViewById<AdView>(R.id.adView))
            // Animates the list wrapper's vertical scale to 1 after a short delay.
            container.findViewById<ViewGroup>(R.id.list_view_wrapper)
                    .animate()
                    .setStartDelay(150)
                    .setDuration(200)
                    .scaleY(1f)
                    .start()

            list = container.findViewById(R.id.list_view)
            list.setHasFixedSize(true)

            val layout = LinearLayoutManager(applicationContext)

            list.layoutManager = layout

            updateList()
        }

        /**
         * Reads the known downloads off the UI thread, turns each key into a download id, and
         * installs a new adapter on the UI thread. Keys that do not parse as a number are dropped
         * by mapNotNull, and if the read itself fails, the current adapter stays. Each call makes
         * new Progress objects, each with its own polling thread.
         */
        internal fun updateList() {

            Async.run {
                try {
                    val all = DownloadFile.downloads(applicationContext)
                            .mapNotNull {

                                try {

                                    // Constructing a Progress starts its polling thread at once,
                                    // before its row is bound.
                                    Progress(it.key.toLong(), it.value)

                                } catch (e: Exception) {
                                    null
                                }
                            }.toTypedArray()

                    runOnUiThread {
                        progressAdapter = ProgressAdapterWrapper(all)
                        list.adapter = progressAdapter.adapter
                    }

                } catch (e: Exception) {
                }

            }
        }

        internal fun buildListener(tf: TextView,
                                   bar: ProgressBar,
                                   speed: TextView,
                                   bytes: TextView)
                : ProgressListener =
                ProgressListenerBase(tf, bar, speed, bytes)

        /**
         * Formats the byte difference between two successive polls, with c the current count and l
         * the count at the previous poll. If either value is null or the difference is zero or
         * negative, the text already shown is kept. Example: c = 3,000,000 and l = 2,000,000 give
         * BytesTools.format(1,000,000) in lower case, followed by "/s".
         */
        internal fun getSpeed(oldSpeed: String, c: Long?, l: Long?): String {
            var speed = oldSpeed
            try {

                var bytesDiff = c!! - l!!
                if (bytesDiff > 0) {
                    speed = "${BytesTools.format(bytesDiff).toLowerCase()}/s"
                }
            } catch (ex: Exception) {
            }

            return speed
        }

        /**
         * Owns the Progress array of one list load and the adapter built over it; stopAll ends the
         * polling of exactly that array.
         */
        inner class ProgressAdapterWrapper(private val all: Array<Progress>) {

            internal val adapter: GeneralRecyclerViewAdapter<View, Progress>

            init {

                val inflater = LayoutInflater.from(applicationContext)

                // Runs on each bind; item names the OnBindElement so that the click handlers below
                // can reach the row's Progress.
                adapter = GeneralRecyclerViewAdapter(all, R.layout.downloading_item2, inflater) { val item = this

                    val displayTf = item.view.findViewById<TextView>(R.id.name)
                    val progressTf = item.view.findViewById<TextView>(R.id.progress)
                    val speedTf = item.view.findViewById<TextView>(R.id.speed)
                    val bytesTf = item.view.findViewById<TextView>(R.id.bytes)
                    val bar = item.view.findViewById<ProgressBar>(R.id.progressbar)
                    // Tapping the percentage asks for confirmation before cancelling this
                    // download.
                    progressTf.setOnClickListener {

                        OperationDialog(this@InProgressDownloadsActivity,
                                R.string.cancel_download,
                                R.string.cancel_download_message)
                        {
                            removeDownload(item.item.downloadId)
                        }

                    }

                    // Locks the Progress, the same monitor its poller holds while calling the
                    // listener, so a rebind never swaps the listener in the middle of a report.
                    synchronized(item.item) {
                        displayTf.text = item.item.name.replace("_", " ")
                        item.item.listener = buildListener(progressTf, bar, speedTf, bytesTf)
                    }

                    try {

                        item.view
                                .findViewById<View>(R.id.watch)
                                .setOnClickListener {
                                    try {
                                        val query = DownloadManager.Query().setFilterById(item.item.downloadId)
                                        val cursor = manager
                                                .query(query)

                                        cursor.moveToFirst()

                                        val fileUri = cursor.getString(
                                                cursor.getColumnIndexOrThrow(
                                                        DownloadManager.COLUMN_LOCAL_URI
                                                )
                                        )

                                        val uri = Uri.decode(fileUri)
                                        val file = File(uri)

                                        FileExternalLauncher(
                                                this@InProgressDownloadsActivity,
                                                packageName,
                                                Main.getDownloadsRoot(),
                                                R.string.app_chooser_title
                                        ).launchWithAppProvider(
                                                ExternalDownloadsProvider.Media(
                                                        Uri.fromFile(file),
                                                        file.name,
                                                        -1L,
                                                        null,
                                                        file.length(),
                                                        file.lastModified()
                                                )
                                        ) { launched ->
                                            if (!launched) {
                                                // A duration of 0 is Toast.LENGTH_SHORT.
                                                Toast.makeText(applicationContext, R.string.no_available_apps, 0).show()
                                            }
                                        }
                                    } catch (ignored: Exception) {
                                    }
                                }

                    } catch (ignored: Exception) {
                    }

                }
            }

            internal fun removeDownload(downloadId: Long) {
                try {
                    val query = DownloadManager
                            .Query()
                            .setFilterById(downloadId)
                    val cursor = manager
                            .query(query)

                    cursor.moveToFirst()

                    val fileUri = cursor.getString(
                            cursor.getColumnIndex(
                                    DownloadManager.COLUMN_LOCAL_URI
                            )
                    )
                    try {

                        manager.remove(downloadId)

                        try {
                            this.stopAll()
                        } catch (ignored: Exception) {
                        }

                        updateList()

                    } catch (ignored: Exception) {
                    }

                    downloads.put("link://$fileUri", "")
                } catch (ignored: Exception) {
                }
            }

            internal fun stopAll() {
                all.forEach {
                    it.stop()
                }
            }

        }

        inner class ProgressListenerBase(
                val progressTf: TextView,
                val bar: ProgressBar,
                val speedTf: TextView,
                val bytesTf: TextView
        ) : ProgressListener {


            /**
             * Called from the poller thread about every half second with the current bytes c, the
             * total bytes t and the count l from the previous poll. Example: c = 512 and t = 1024
             * give 50, shown as "50%". A total reported as -1 for an unknown size makes progress
             * negative, which is shown as "?%".
             */
            override fun onChange(c: Long, t: Long, l: Long) {

                runOnUiThread {
                    val progress = (((c + 0.0) / t + 0.0) * 100).toInt()
                    bar.progress = progress

                    val downloadedBytes = BytesTools.format(c)
                    val totalBytes = BytesTools.format(t)
                    val speed = getSpeed(speedTf.text.toString(), c, l)

                    runOnUiThread {
                        progressTf.text = "${
                        if (progress >= 0)
                            progress.toString()
                        else
                            "?"
                        }%"
                        // At 100% or more, only the percentage is updated and the list is
                        // reloaded, which builds fresh Progress objects and rows.
                        if (progress >= 100) {
                            updateList()
                            return@runOnUiThread
                        }

                        speedTf.text = speed
                        bytesTf.text = "$downloadedBytes - $totalBytes"


                    }
                }
            }
        }

        /**
         * Polls one download every 500 ms on a thread that the constructor starts, and passes
         * current, total and previous byte counts to the listener when one is set. The loop ends
         * when stop() is called or when any query or read fails, such as after the download was
         * removed. It also ends after the first poll that sees STATUS_SUCCESSFUL, which is still
         * reported before the loop exits.
         */
        inner class Progress(val downloadId: Long, name: String) {
            var listener: ProgressListener? = null
                @Synchronized set

            val name: String

            /**
             * Byte count seen at the previous poll, 0 before the first; getSpeed receives it as l.
             */
            var lastDownloadBytesCount: Long = 0
            var stopped: Boolean = false

            init {
                // Falls back to the raw name when it cannot be decoded.
                this.name = try {
                    UTF8Decoder.decode(name)
                } catch (e: Exception) {
                    name
                }
                Async.run {
                    while (!stopped) {
                        try {
                            val query = DownloadManager
                                    .Query()
                                    .setFilterById(downloadId)
                            val cursor = manager
                                    .query(query)

                            cursor.moveToFirst()

                            val downloadBytesCount = cursor
                                    .getLong(
                                            cursor
                                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                                    )

                            val downloadTotalBytes = cursor
                                    .getLong(
                                            cursor
                                                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                                    )

                            val status = cursor.getInt(
                                    cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            )

                            var allOk = true

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                allOk = false;
                            }
                            synchronized(this@Progress) {
                                if (listener != null) {
                                    listener?.onChange(downloadBytesCount, downloadTotalBytes, lastDownloadBytesCount)
                                }
                            }

                            lastDownloadBytesCount = downloadBytesCount

                            try {
                                Thread.sleep(500)
                            } catch (ignored: Exception) {
                            }

                            if (!allOk)  // finished
                                return@run

                        } catch (ignored: Exception) {
                            return@run
                        }

                    }
                }
            }

            @Synchronized
            fun stop() {
                stopped = true
            }
        }

    }

    /**
     * Receives one poll of a download: bytes so far, total bytes, and the bytes seen at the
     * previous poll.
     */
    interface ProgressListener {
        fun onChange(current: Long, total: Long, lastBytesCount: Long)
    }

}
