/*
 * Downloads a video stream and an audio stream as two separate DownloadManager jobs, then later
 * muxes each finished pair into one file and copies it to public storage. Each pair is stored in a
 * PrivateStorageSheet as two "task:<id>" rows that point at each other, plus one "state:<video
 * file name>" value. That value records processing, copying, done or failed. Every state read and
 * write locks on the application context. A DashDownloadsMuxer is built from the pairs that are
 * ready at that moment and runs one background pass over them. It reads samples, queues them to a
 * MuxHelper writer thread, and reports muxing as 0 to 75 percent and copying above that.
 */
package com.altedor.repodownload

import android.app.DownloadManager
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.widget.Toast

import com.altedor.kt.tools.PrivateStorageSheet
import com.altedor.tools.Async
import com.altedor.tools.BytesTools
import com.altedor.tools.DownloadFile

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.LinkedList
import java.util.Queue

/**
 * Progress share of the final copy; muxing takes the remaining 75 percent.
 */
internal const val COPY_PROGRESS_PERCENT = 25.0
internal const val MUXING_PROGRESS_PERCENT = 100.0 - COPY_PROGRESS_PERCENT

class YoutubeDashHandler(val app: MainInit) {

    private val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    internal val dashDownloads = DashDownloads()

    internal val applicationContext: Context
        get() = app

    /**
     * May return null when shared storage is unavailable; downloads() and getConnection rely on
     * catching the resulting exceptions.
     */
    private fun getExternalFilesDir(type: String?) = app.getExternalFilesDir(type)
    internal val filesDir: File
        get() = app.filesDir

    private val downloader = Downloader(app)

    fun getNotDoneConnections() = dashDownloads.getNotDoneConnections()
    fun getConnection(connectionName: String) = dashDownloads.getConnection(connectionName)
    fun getMuxer() = dashDownloads.getMuxer()
    fun download(videoUrl: String, audioUrl: String, name: String, extension: String) = dashDownloads.download(videoUrl, audioUrl, name, extension)

    interface OnFileNameChangeListener {
        fun onChange(name: String)
    }

    /**
     * media1 is the file named by this row's own id and media2 is the partner's file; type is
     * "video" or "audio".
     */
    inner class DashDownloadsConnection(var downloadId: Long, var type: String, var media1: File, var media2: File, var mediaName: String, var extension: String)

    inner class DashDownloads {
        private val dashDownloadsSheet = PrivateStorageSheet(applicationContext, "me.altedor.DASH_DOWNLOADS")
        /**
         * Ready video pairs whose state is neither done nor failed, so pending, processing and
         * copying pairs are included.
         */
        fun getNotDoneConnections(): List<DashDownloadsConnection> = synchronized(applicationContext) {
            getVideoConnections().filter { !isDone(it) && !isFailed(it) }
        }

        /**
         * Each file in the downloads directory is looked up as a task id by its name. A video row
         * is kept only when both its own download and its partner's are finished. Files without a
         * matching row make getConnection return null, so !! throws and the catch drops them.
         */
        fun getVideoConnections(): List<DashDownloadsConnection> {
            return downloads().mapNotNull {
                try {
                    val connection = getConnection(it.name)!!
                    if (connection.type == "video" && DownloadFile.isDownloadFinished(connection.downloadId, manager)) {
                        val audioConnection = getConnection(connection.media2.name)!!
                        if (!DownloadFile.isDownloadFinished(audioConnection.downloadId, manager)) null
                        else connection
                    } else null
                } catch (ex: Exception) {
                    null
                }
            }
        }

        fun getMuxer() = DashDownloadsMuxer()

        /**
         * The video id is the current time in milliseconds and the audio id is a later reading
         * plus 1, so the two differ even when both reads fall in the same millisecond.
         */
        fun download(videoUrl: String, audioUrl: String, name: String, extension: String) {
            val videoId = "" + Calendar.getInstance().timeInMillis
            val audioId = "" + (Calendar.getInstance().timeInMillis + 1L)
            var videoDownloadId = -1L
            try {
                videoDownloadId = downloader.downloadNow(videoId, videoUrl)
                // A negative id means the job did not start; nothing has been queued yet, so
                // returning is enough.
                if (videoDownloadId < 0) {
                    Toast.makeText(applicationContext, "fail to start download", Toast.LENGTH_SHORT).show()
                    return
                }
                val audioDownloadId = downloader.downloadNow(audioId, audioUrl)
                if (audioDownloadId < 0) {
                    Toast.makeText(applicationContext, "fail to start download", Toast.LENGTH_SHORT).show()
                    // Throwing reaches the catch below, which removes the video job that already
                    // started.
                    throw IllegalArgumentException()
                }

                // Each row is "type;partnerId;name;extension;managerId", so "task:5000" might hold
                // "video;5001;clip;mp4;42". The rows are written only after both jobs have
                // started.
                dashDownloadsSheet.put("task:$videoId", "video;$audioId;$name;$extension;$videoDownloadId")
                dashDownloadsSheet.put("task:$audioId", "audio;$videoId;$name;$extension;$audioDownloadId")
            } catch (ex: Exception) {
                try {
                    // videoDownloadId is still -1 if the first downloadNow threw; the nested try
                    // absorbs any failure of this removal.
                    manager.remove(videoDownloadId)
                } catch (ex2: Exception) {

                }
            }
        }


        /**
         * All state setters write one slot keyed by the video file name, so a later state replaces
         * the earlier one.
         */
        fun markAsDone(con: DashDownloadsConnection) {
            synchronized(applicationContext) {
                dashDownloadsSheet.put("state:" + con.media1.name, "done")
            }
        }

        fun markAsProcessing(con: DashDownloadsConnection) {
            synchronized(applicationContext) {
                dashDownloadsSheet.put("state:" + con.media1.name, "processing")
            }
        }

        /**
         * An empty or unrecognized value makes this and the other state checks return false.
         */
        fun isProcessing(con: DashDownloadsConnection): Boolean {
            synchronized(applicationContext) {
                val result = dashDownloadsSheet.get("state:" + con.media1.name, "")
                if (result.isNotEmpty()) {
                    return result == "processing"
                } else {
                    return false
                }
            }
        }

        fun isDone(con: DashDownloadsConnection): Boolean {
            synchronized(applicationContext) {
                val result = dashDownloadsSheet.get("state:" + con.media1.name, "")
                if (result.isNotEmpty()) {
                    return result == "done"
                } else {
                    return false
                }
            }
        }

        fun markAsFailed(con: DashDownloadsConnection) {
            synchronized(applicationContext) {
                dashDownloadsSheet.put("state:" + con.media1.name, "failed")
            }
        }

        fun isFailed(con: DashDownloadsConnection): Boolean {
            synchronized(applicationContext) {
                val result = dashDownloadsSheet.get("state:" + con.media1.name, "")
                if (result.isNotEmpty()) {
                    return result == "failed"
                } else {
                    return false
                }
            }
        }

        /**
         * The empty value makes every state check false, so a later pass treats the pair as new
         * and muxes it again.
         */
        fun markASCancelled(con: DashDownloadsConnection) {
            synchronized(applicationContext) {
                dashDownloadsSheet.put("state:" + con.media1.name, "")
            }
        }


        /**
         * "copytost" marks a pair whose muxed output is being copied to public storage.
         */
        fun isCopyToStorage(con: DashDownloadsConnection): Boolean {
            synchronized(applicationContext) {
                val result = dashDownloadsSheet.get("state:" + con.media1.name, "")
                if (result.isNotEmpty()) {
                    return result == "copytost"
                } else {
                    return false
                }
            }
        }

        fun markAsCopyToStorage(con: DashDownloadsConnection) {
            synchronized(applicationContext) {
                dashDownloadsSheet.put("state:" + con.media1.name, "copytost")
            }
        }


        /**
         * A missing row, a row with fewer than five fields or a non-numeric manager id all give
         * null. Both files are resolved in the app's external Downloads directory.
         */
        fun getConnection(connectionName: String): DashDownloadsConnection? {
            try {
                val row = dashDownloadsSheet.get("task:" + connectionName, "")
                if (row.isEmpty())
                    return null
                val fields = row.split(";").toTypedArray()
                return DashDownloadsConnection(fields[4].toLong(),
                        fields[0], File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), connectionName),
                        File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fields[1]),
                        fields[2], fields[3])

            } catch (ex: Exception) {
                return null
            }

        }

        /**
         * A null directory makes !! throw and a failed listing returns null; both give an empty
         * list.
         */
        fun downloads(): List<java.io.File> {
            try {
                val list = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.listFiles()
                      ?: return listOf()
                return list.toList()
            } catch (ex: Exception) {
                return listOf()
            }
        }


    }

    /**
     * Starts at 75 because muxing is complete when copying begins, so onCopyProgressChanged(10.0)
     * gives 85.0.
     */
    inner class CopyingProgressListener(val con: DashDownloadsConnection) {
        var progress = MUXING_PROGRESS_PERCENT

        fun onCopyProgressChanged(progress: Double) {
            // Copy progress is added on top of muxing's share, which covers 0 to 75.
            this.progress = MUXING_PROGRESS_PERCENT + progress
        }
    }

    inner class DashDownloadsMuxer {
        /**
         * Taken once at construction; pairs that become ready later wait for a new muxer.
         */
        val cons: List<DashDownloadsConnection> = dashDownloads.getVideoConnections()
        /**
         * start sets at most one of these at a time, and MuxProgressHandler reports from whichever
         * is set.
         */
        var copyHelper: CopyingProgressListener? = null
        var helper: MuxHelper? = null
        /**
         * Polled by the pass, the wait loops and the mux loops, and passed to the copy writer as a
         * lambda.
         */
        var stop = false
        var finished = false
        /**
         * Counts the pairs this pass has handled, whether they succeeded or failed.
         */
        var doneCount = 0
            @Synchronized get
            internal set

        /**
         * The single background task; start refuses to run when it is already set.
         */
        var async: Async? = null

        fun getCurrentMuxProgressHandler(): MuxProgressHandler {
            return MuxProgressHandler()
        }

        inner class MuxProgressHandler {
            /**
             * Reads the helpers live; while neither is set, for example between pairs or while
             * waiting on another pass, copyHelper!! throws.
             */
            fun getProgress(): Double {
                return if (helper != null) {
                    helper!!.getProgress().toDouble()
                } else {
                    copyHelper!!.progress
                }
            }

            fun getConnection(): DashDownloadsConnection {
                return if (helper != null) {
                    helper!!.connection
                } else {
                    copyHelper!!.con
                }
            }
        }


        /**
         * Consumer for one pair. A background thread drains the queue in order and writes each
         * sample, adding its size to currentSize. The producer sets end when no more samples will
         * come, and the thread sets finished once it has seen end and an empty queue.
         */
        inner class MuxHelper(var connection: DashDownloadsConnection) {
            val totalLength = connection.media1.length() + connection.media2.length()
            internal var currentSize = 0L
            var end = false
            var finished = false
            var tasks: Queue<MuxingTask> = LinkedList()

            /**
             * Locks the helper itself, the same monitor the writer thread takes when it polls, so
             * adding and polling never interleave.
             */
            @Synchronized
            fun addMuxingTask(t: MuxingTask) {
                tasks.add(t)
            }

            /**
             * Bytes written over the combined input size, scaled to 75: 30 MB written of 120 MB
             * gives 18, since 18.75 is truncated.
             */
            fun getProgress() = (((0.0 + currentSize) / totalLength) * MUXING_PROGRESS_PERCENT).toInt()

            init {
                // writes the queued samples on a background thread until the end is flagged
                Async.run {
                    // Samples queued before end is set are still written, because the loop also
                    // waits for the queue to empty; it polls without sleeping while the queue is
                    // empty.
                    while (!end || tasks.size > 0) {
                        val task = synchronized(this) {
                            if (tasks.size > 0) {
                                tasks.poll()
                            } else null
                        }
                        if (task != null) {
                            try {
                                task.muxer.writeSampleData(task.track, task.buffer, task.bufferInfo)
                                // A sample whose write throws is skipped and not counted, so
                                // progress can end below 75.
                                currentSize += task.bufferInfo.size
                            } catch (ex: Exception) {
                                //ignore
                            }
                        }
                    }
                    finished = true
                }
            }
        }

        /**
         * One sample together with the muxer and track it belongs to.
         */
        inner class MuxingTask {
            constructor()
            constructor(muxer: MediaMuxer, track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
                this.muxer = muxer
                this.track = track
                this.buffer = buffer
                this.bufferInfo = info
            }

            lateinit var muxer: MediaMuxer
            var track = 0
            lateinit var buffer: ByteBuffer
            lateinit var bufferInfo: MediaCodec.BufferInfo
        }

        /**
         * True when any pair of this muxer is marked processing, which happens when another pass
         * is working on it; the result is also kept in wasHasInProgress.
         */
        fun hasAlreadyInProgress(): Boolean {
            try {
                cons.forEach {
                    if (dashDownloads.isProcessing(it)) {
                        wasHasInProgress = true
                        return true
                    }
                }
                return false
            } catch (ex: Exception) {
                return false
            }
        }

        var wasHasInProgress = false

        fun showFailedToDownload(con: DashDownloadsConnection) {
            Toast.makeText(applicationContext, "failed to complete " + con.mediaName, Toast.LENGTH_LONG).show()
        }

        /**
         * Runs the pass on a background task; a second call throws IllegalStateException.
         */
        fun start() {
            if (async != null) throw IllegalStateException()
            async = Async {
                // Muxed files are built in internal storage before being copied out.
                val outputDir = File(filesDir, "output")
                try {
                    outputDir.mkdirs()
                    if (!outputDir.exists() || !outputDir.isDirectory) {
                        throw IllegalStateException()
                    }
                } catch (ex: Exception) {
                    return@Async
                }
                try {
                    cons.forEach { con ->
                        if (stop) {
                            return@Async
                        }
                        copyHelper = null
                        helper = null
                        // If another pass holds this pair, waits for it to leave the processing
                        // and copying states; each wait reports whether it had to wait.
                        val waitedForProcessing = waitForProccessing(outputDir, con)
                        val doneCop = waitForCopyToStrorage(con)
                        if (stop) {
                            return@Async
                        }
                        // A pair another pass finished while this one waited counts as done; a
                        // pair finished earlier is skipped without counting.
                        if (dashDownloads.isDone(con) && (waitedForProcessing || doneCop)) {
                            doneCount++
                            //already done
                            return@forEach
                        }
                        if (dashDownloads.isDone(con))
                            return@forEach
                        // A failed pair is not marked processing, and the || below skips muxVideo2
                        // for it and goes straight to the copy step.
                        val fail = dashDownloads.isFailed(con)
                        if (!fail)
                            dashDownloads.markAsProcessing(con)

                        var f = File(outputDir, DownloadFile.refineNameFromUnAcceptables(con.mediaName))
                        var pass = 1L

                        // Keeps the name unless a file at least as large as both inputs together
                        // already exists there, then tries "1_clip", "2_clip" and so on. A smaller
                        // existing file keeps the name and is written over.
                        while (!(fail || !f.exists() || f.length() < con.media1.length() + con.media2.length())) {
                            f = File(outputDir, DownloadFile.refineNameFromUnAcceptables(pass.toString() + "_" + con.mediaName))
                            pass++
                        }

                        var mux = true
                        try {
                            mux = mux && (fail || muxVideo2(f, con))
                            if (!mux) throw IllegalStateException()
                            try {
                                // Truncates the video input to a single zero byte to free its
                                // space before the copy; a failure is retried once.
                                FileOutputStream(con.media1).use { it.write(0) }//clean
                            } catch (ox: Exception) {
                                try {
                                    FileOutputStream(con.media1).use { it.write(0) }//clean
                                } catch (contex: Exception) {
                                    //ignore
                                }
                            }
                            try {
                                if (mux) {
                                    // Switches progress reporting to the copy phase, which starts
                                    // at 75.
                                    copyHelper = CopyingProgressListener(con)
                                    helper = null
                                    // The callback passed here writes the copytost state for the
                                    // pair.
                                    copyToPublicStorage(f) {
                                        dashDownloads.markAsCopyToStorage(con)
                                    }
                                    try {
                                        con.media1.delete()
                                    } catch (ex: Exception) {
                                        //ignore
                                    }
                                    try {
                                        con.media2.delete()
                                    } catch (ex: Exception) {

                                    }
                                }
                                // Marked done only after the copy call returns and the inputs are
                                // deleted; the muxed file in internal storage is then removed.
                                dashDownloads.markAsDone(con)
                                if (!mux)
                                    showFailedToDownload(con)
                                try {
                                    f.delete()
                                } catch (ex3: Exception) {
                                    // ignore
                                }
                            } catch (ex: Exception) {
                                dashDownloads.markAsFailed(con)
                            }
                        } catch (ex: Throwable) {
                            try {
                                dashDownloads.markASCancelled(con)
                                if (stop) {
                                    return@Async
                                }
                                try {
                                    Feedback(applicationContext, Feedback.Message("Muxing-OutOfMemoryError", con.mediaName + "/" + BytesTools.format(con.media1.length()) + "+" + BytesTools.format(con.media2.length())), null)
                                } catch (ex2: Exception) {
                                    // ignore
                                }
                                app.runOnUiThread { LowOfMemoryMessage(applicationContext) }
                                return@Async
                            } catch (ex2: Exception) {
                                // ignore
                            }
                            // Reached only if the handling above throws an Exception.
                            dashDownloads.markAsFailed(con)
                        }
                        synchronized(this@DashDownloadsMuxer) {
                            doneCount++
                        }

                    }

                    // Set only when every pair was visited without the pass ending early.
                    finished = true
                } catch (ex: Exception) {
                    //ignore
                }

            }
            async!!.start()
        }

        /**
         * While the pair is in the copying state and stop is not set, polls every 650 ms. Returns
         * whether the pair was copying on entry, clearing both helpers first.
         */
        internal fun waitForCopyToStrorage(con: DashDownloadsConnection): Boolean {
            try {
                val waited = dashDownloads.isCopyToStorage(con)
                if (waited) {
                    try {
                        copyHelper = null
                        helper = null
                        while (dashDownloads.isCopyToStorage(con) && !stop) {
                            try {
                                SystemClock.sleep(650)
                            } catch (exc: Exception) {
                                //ignore
                            }
                        }
                    } catch (ex: Exception) {
                        //ignore
                    }
                }
                return waited
            } catch (ex: Exception) {
                return false
            }
        }

        /**
         * Same waiting as waitForCopyToStrorage, for the processing state.
         */
        internal fun waitForProccessing(outputDir: File, con: DashDownloadsConnection): Boolean {
            try {
                val waited = dashDownloads.isProcessing(con)
                if (!waited) {
                    return false
                }
                try {
                    copyHelper = null
                    helper = null
                    while (dashDownloads.isProcessing(con) && !stop) {
                        try {
                            SystemClock.sleep(650)
                        } catch (exc: Exception) {
                            //ignore
                        }
                    }
                } catch (ex: Exception) {
                    //ignore
                }
                return waited
            } catch (ex: Exception) {
                return false
            }
        }


        /**
         * Requires copyHelper to be set, because casting null throws. Every failure becomes
         * IllegalStateException, which start answers by marking the pair failed.
         */
        internal fun copyToPublicStorage(file: File, listener: (String) -> Unit) {
            try {
                PublicStorageWriter(app, MainInit.getDownloadsRoot(), file, copyHelper as CopyingProgressListener, { stop }, listener)
            } catch (ex: Exception) {
                throw IllegalStateException()
            }
        }

        /**
         * The producer pauses in 10 ms steps while more than 18 samples are queued. That caps the
         * queue at 19 buffers of 8 MiB, about 152 MiB, plus the one being written.
         */
        private val MUX_RATE_LIMIT = 18

        /**
         * Same steps as muxVideo2, but none of its loops check stop.
         */
        private fun muxVideo(file: File, con: DashDownloadsConnection): Boolean {
            helper = MuxHelper(con)
            try {

                file.createNewFile()
                val n = file.absolutePath
                val m1 = MediaExtractor()
                m1.setDataSource(applicationContext, Uri.fromFile(con.media1), mapOf<String, String>())

                val m2 = MediaExtractor()
                m2.setDataSource(applicationContext, Uri.fromFile(con.media2), mapOf<String, String>())

                // An extension containing "mp4" selects MPEG-4 and anything else selects WebM, so
                // "webm" gives WebM.
                val muxer = MediaMuxer(n, if (con.extension.contains("mp4")) MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 else MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)


                // Only track 0 of each input is used, so each file must hold a single track.
                m1.selectTrack(0)
                val m1format = m1.getTrackFormat(0)
                val m1Index = muxer.addTrack(m1format)


                m2.selectTrack(0)
                val m2format = m2.getTrackFormat(0)
                val m2Index = muxer.addTrack(m2format)


                // Each sample gets a fresh 8 MiB buffer, because a queued task keeps its buffer
                // until the writer thread reaches it.
                var b1 = ByteBuffer.allocate(1024 * 1024 * 8)
                var b2 = ByteBuffer.allocate(1024 * 1024 * 8)


                var info = MediaCodec.BufferInfo()

                var info2 = MediaCodec.BufferInfo()


                m1.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

                m2.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)


                // Tracks must be added before start.
                muxer.start()


                var finished = false
                // All video samples are queued before any audio sample, and the writer keeps that
                // order.
                while (!finished) {
                    b1 = ByteBuffer.allocate(1024 * 1024 * 8)
                    info = MediaCodec.BufferInfo()
                    info.offset = 0
                    info.size = m1.readSampleData(b1, 0)
                    // readSampleData returns a negative size at the end of the track; info2 still
                    // has size 0 here, so only the video size decides.
                    if (info.size < 0 || info2.size < 0) {
                        info.size = 0
                        finished = true
                    } else {
                        info.presentationTimeUs = m1.sampleTime
                        info.flags = m1.sampleFlags
                        helper!!.addMuxingTask(MuxingTask(muxer, m1Index, b1, info))
                        m1.advance()
                        try {
                            while (true) {
                                if (helper!!.tasks.size > MUX_RATE_LIMIT) {
                                    try {
                                        Thread.sleep(10)
                                    } catch (ex: Exception) {
                                        //ignore
                                    }
                                } else {
                                    break
                                }
                            }
                        } catch (ex: Exception) {
                            //ignore
                        }
                    }

                }

                finished = false
                while (!finished) {
                    b2 = ByteBuffer.allocate(1024 * 1024 * 8)
                    info2 = MediaCodec.BufferInfo()
                    info2.offset = 0
                    info2.size = m2.readSampleData(b2, 0)

                    if (info.size < 0 || info2.size < 0) {
                        info2.size = 0
                        finished = true
                    } else {
                        info2.presentationTimeUs = m2.sampleTime
                        info2.flags = m2.sampleFlags
                        helper!!.addMuxingTask(MuxingTask(muxer, m2Index, b2, info2))
                        m2.advance()
                        try {
                            while (true) {
                                if (helper!!.tasks.size > MUX_RATE_LIMIT) {
                                    try {
                                        Thread.sleep(10)
                                    } catch (ex: Exception) {
                                        //ignore
                                    }
                                } else {
                                    break
                                }
                            }
                        } catch (ex: Exception) {
                            //ignore
                        }
                    }

                }
                // The writer must drain the queue before the muxer is stopped, so this waits on
                // finished in 10 ms steps.
                helper!!.end = true
                try {
                    while (true) {
                        if (helper!!.finished) {
                            break
                        } else {
                            try {
                                Thread.sleep(10)
                            } catch (ex: Exception) {
                                //ignore
                            }
                        }
                    }
                } catch (ex: Exception) {
                    //ignore
                }

                helper = null
                muxer.stop()
                muxer.release()
                return true
            } catch (ex: Exception) {
                // Signals the writer thread to end after the queue drains, then drops the helper.
                helper!!.end = true
                helper = null

                return false
            }
        }

        internal fun muxVideo2(file: File, con: DashDownloadsConnection): Boolean {
            helper = MuxHelper(con)
            try {

                file.createNewFile()
                val n = file.absolutePath
                val m1 = MediaExtractor()
                m1.setDataSource(applicationContext, Uri.fromFile(con.media1), mapOf<String, String>())

                val m2 = MediaExtractor()
                m2.setDataSource(applicationContext, Uri.fromFile(con.media2), mapOf<String, String>())

                val muxer = MediaMuxer(n, if (con.extension.contains("mp4")) MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 else MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)


                m1.selectTrack(0)
                val m1format = m1.getTrackFormat(0)
                val m1Index = muxer.addTrack(m1format)


                m2.selectTrack(0)
                val m2format = m2.getTrackFormat(0)
                val m2Index = muxer.addTrack(m2format)


                // 1024 / 128 is 8, so these are the same 8 MiB buffers as in muxVideo.
                var b1 = ByteBuffer.allocate(1024 * 1024 * (1024 / 128))
                var b2 = ByteBuffer.allocate(1024 * 1024 * (1024 / 128))


                var info = MediaCodec.BufferInfo()

                var info2 = MediaCodec.BufferInfo()


                m1.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

                m2.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)


                muxer.start()


                var finished = false
                while (!finished && !stop) {
                    b1 = ByteBuffer.allocate(1024 * 1024 * (1024 / 128))
                    info = MediaCodec.BufferInfo()
                    info.offset = 0
                    info.size = m1.readSampleData(b1, 0)
                    if (info.size < 0 || info2.size < 0) {
                        info.size = 0
                        finished = true
                    } else {
                        info.presentationTimeUs = m1.sampleTime
                        info.flags = m1.sampleFlags
                        helper!!.addMuxingTask(MuxingTask(muxer, m1Index, b1, info))
                        m1.advance()
                        try {
                            while (true) {
                                // Checking stop here lets a stop request break out of the
                                // rate-limit wait at once.
                                if (helper!!.tasks.size > MUX_RATE_LIMIT && !stop) {
                                    try {
                                        Thread.sleep(10)
                                    } catch (ex: Exception) {
                                        //ignore
                                    }
                                } else {
                                    break
                                }
                            }
                        } catch (ex: Exception) {
                            //ignore
                        }
                    }

                }

                finished = false
                while (!finished && !stop) {
                    b2 = ByteBuffer.allocate(1024 * 1024 * (1024 / 128))
                    info2 = MediaCodec.BufferInfo()
                    info2.offset = 0
                    info2.size = m2.readSampleData(b2, 0)

                    if (info.size < 0 || info2.size < 0) {
                        info2.size = 0
                        finished = true
                    } else {
                        info2.presentationTimeUs = m2.sampleTime
                        info2.flags = m2.sampleFlags
                        helper!!.addMuxingTask(MuxingTask(muxer, m2Index, b2, info2))
                        m2.advance()
                        try {
                            while (true) {
                                if (helper!!.tasks.size > MUX_RATE_LIMIT && !stop) {
                                    try {
                                        Thread.sleep(10)
                                    } catch (ex: Exception) {
                                        //ignore
                                    }
                                } else {
                                    break
                                }
                            }
                        } catch (ex: Exception) {
                            //ignore
                        }
                    }

                }
                // Reached with finished false only when stop ended a loop. The throw makes
                // muxVideo2 return false; start then throws at the mux check, and its Throwable
                // handler resets the pair and ends the pass.
                if (stop && !finished)
                    throw IllegalStateException("Check failed.")
                helper!!.end = true
                try {
                    while (true) {
                        if (helper!!.finished) {
                            break
                        } else {
                            try {
                                Thread.sleep(10)
                            } catch (ex: Exception) {
                                //ignore
                            }
                        }
                    }
                } catch (ex: Exception) {
                    //ignore
                }

                // Cleared before the muxer is stopped, so progress reporting no longer reads this
                // helper.
                helper = null
                muxer.stop()
                muxer.release()
                return true
            } catch (ex: Exception) {
                helper!!.end = true
                helper = null

                return false
            }
        }


        /**
         * The flag is checked at the next loop step of the pass, the muxing and the waits; cancel
         * also targets the background task.
         */
        fun stop() {
            stop = true
            try { async!!.cancel() } catch (ex: Exception) {}
        }
    }
}
