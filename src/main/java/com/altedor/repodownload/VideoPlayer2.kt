/*
 * Plays a video, given as a URI string in an intent extra, in a full-screen activity with an
 * overlay of controls that a tap shows or hides. onCreate reads the duration and title, wires tap
 * and pinch listeners, and sets the URI. onPause saves the position and onResume restores it, then
 * a background loop keeps calling start until playback runs. PlayerControls owns one
 * ProgressWatcher at a time. The watcher inflates the overlay, handles play, seek, skip and
 * resize, and refreshes the bar from a background loop. Scene turns pinch gestures into enlarging
 * or restoring the video's layout. Control state changes lock on the activity instance.
 */
package com.altedor.repodownload

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.altedor.kt.tools.TimeFormater
import com.altedor.kt.tools.Tools
import com.altedor.tools.Async

const val LOG_TAG = "acme.player"
/**
 * Key of the title extra; onCreate reads the same key as a literal string.
 */
const val MEDIA_TITLE = "memustaapps.downit.TITLE"
const val VIDEO_PLAYER_REQUEST_CODE = 1900

class VideoPlayer2 : AppCompatActivity() {

    private lateinit var container: ViewGroup
    private lateinit var videoView: VideoView
    /**
     * Duration in milliseconds from the media metadata; it stays 0 if extraction or parsing fails.
     */
    private var totalTime: Long = 0
    /**
     * Playback position in milliseconds, saved in onPause and sought to in onResume.
     */
    private var currentTime: Int = 0
    /**
     * Whether playback should run. The pause button clears it, which stops onResume from starting
     * playback and ends its restart loop.
     */
    var isPlaying = true
    /**
     * Set in onPause so that onResume seeks back only after a pause, not on the first start.
     */
    var wasPaused = false
    private val controls = PlayerControls()
    private var mediaSession: MediaSessionCompat? = null
    private var title = "unkown"
    private var shown = false

    private lateinit var uri: Uri
    private lateinit var scene: Scene

    override fun onCreate(savedInstanceState: Bundle?) {

        //hide title
        super.requestWindowFeature(Window.FEATURE_NO_TITLE)
        //hide nav and status bar
        hideSystemUI()

        super.onCreate(savedInstanceState)

        // The no-title feature requested above takes effect only because it comes before content
        // is set; requesting a window feature after that throws.
        setContentView(R.layout.video_player_view)

        container = findViewById(R.id.main_view)

        Tools.transparentNavBarWindow(window)
        Tools.enableEdgeToEdgeScreen(window)

        // Any failure in this block, such as a missing or unreadable URI, skips the rest of it,
        // including the listener setup and setVideoURI below.
        try {
            uri = Uri.parse(intent.getStringExtra("musta.player"))
            //Get the length of the movie
            var mmr = MediaMetadataRetriever()
            // The retriever is used only to read the duration; a failed parse leaves totalTime at
            // 0.
            mmr.setDataSource(this, uri)
            try {
                var duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                totalTime = java.lang.Long.parseLong(duration)
            } catch (e: Exception) {
            }

            try {
                // A missing extra makes the cast throw, and the title keeps its default.
                title = intent.getStringExtra("memustaapps.downit.TITLE") as String
                //make title readable
                try {
                    // Underscores become spaces before percent-escapes are decoded, so
                    // "my_clip%21" becomes "my clip!".
                    title = Uri.decode(title.replace("_", " "))
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }

            videoView = findViewById(R.id.video_view)
            videoView.apply {
                // toggle returns false when it has just hidden the controls, and the system bars
                // are then hidden again.
                setOnClickListener(View.OnClickListener {
                    if (!controls.toggle()) {
                        hideSystemUI()
                    }
                })
            }
            // Taps outside the video view toggle the controls the same way.
            container?.apply {
                setOnClickListener(View.OnClickListener {
                    if (!controls.toggle()) {
                        hideSystemUI()
                    }
                })
            }


            videoView.setOnCompletionListener({ mp ->
                try {
                    // Inside the lambda this is the activity, the same monitor PlayerControls
                    // locks on; the lock is reentrant, so hide can take it again.
                    synchronized(this) {
                        controls.hide()
                    }
                } catch (e: Exception) {
                }
            })
            videoView.setVideoURI(uri)


        } catch (e: Exception) {
        }

        //resize video
        scene = Scene()
        try {
            // Both views feed the pinch detector; if videoView was never initialized, the lateinit
            // access throws and the catch skips the rest.
            scene.setOnScaleListenerFor(container)
            scene.setOnScaleListenerFor(videoView)
        } catch (e: Exception) {
        }


    }

    /**
     * resume video & seek
     */
    override fun onResume() {
        super.onResume()


        try {
            if (wasPaused) {
                // Restores the position saved in onPause, in milliseconds.
                videoView.seekTo(currentTime)
            }
            wasPaused = false
        } catch (e: Exception) {
        }

        //start video
        if (isPlaying) {
            videoView.start()
        }


        try {
            // Off the UI thread, while isPlaying stays true and the view is not yet playing, posts
            // start to the UI thread every 250 ms. The loop exits as soon as playback runs or the
            // flag is cleared.
            Async.run(object : Runnable {
                override fun run() {
                    while (isPlaying) {
                        if (!videoView.isPlaying()) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    try {
                                        videoView.start()
                                    } catch (e: Exception) {
                                    }
                                }
                            })
                            try {
                                SystemClock.sleep(250)
                            } catch (e: Exception) {
                            }
                        } else {
                            break
                        }
                    }
                }
            })
        } catch (e: Throwable) {
        }

    }

    /**
     * pause video
     */
    override fun onPause() {

        super.onPause()

        wasPaused = true

        //save time sets
        currentTime = videoView.getCurrentPosition();

        //hide the controls
        try {

            synchronized(this) {
                // Hiding removes the overlay and ends its refresh loop, so no updates run while
                // paused.
                controls.hide()
            }

        } catch (e: java.lang.Exception) {
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }


    /**
     * Hides the status and navigation bars. It is called at creation and whenever the controls are
     * hidden; showSystemUi undoes it when they are shown.
     */
    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE

                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // Shows the system bars, keeping only the immersive and stable layout flags.
    private fun showSystemUi() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    /**
     * Pinch handler: it stores the finger span when a pinch begins and, at its end, enlarges the
     * video if the span grew and restores it otherwise. full records the current size so the
     * resize button can pick its icon.
     */
    inner class Scene : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        /**
         * One detector per Scene, shared by every view registered through setOnScaleListenerFor.
         */
        val detector = ScaleGestureDetector(applicationContext, this)
        private var full = false
        private var firstScaleSpan = 0f
        fun isFullscreen() = full

        fun setOnScaleListenerFor(view: View) {
            view.apply {
                setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        detector.onTouchEvent(event)
                        // Returning false leaves the touch unconsumed, so the view's own handling
                        // runs and click listeners still fire.
                        return false
                    }
                })
            }
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            firstScaleSpan = detector!!.currentSpan
            return super.onScaleBegin(detector)
        }


        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            try {
                val scaleFactor = detector!!.currentSpan
                // With a starting span of 300 px, ending at 420 px enlarges the video; ending at
                // 300 px or less restores it, because equal spans take the else branch.
                if (detector!!.currentSpan > firstScaleSpan) {
                    //zoom!
                    fullScreen()
                } else {
                    //unzoom!
                    normalScreen()
                }
            } catch (e: Exception) {
            }


            super.onScaleEnd(detector)
        }

        /**
         * Grows the height in proportion to the unused screen width. For a screen 1080 px wide and
         * a video 720 x 405, spare = 360, factor = 720 / 1080 ≈ 0.667, and the new height is 405 +
         * 270 = 675. A video already as wide as the screen gets factor 0 and keeps its height.
         */
        fun fullScreen() {

            //find real screen-size
            val realMetrics = DisplayMetrics()
            // Real metrics include the areas covered by system bars, so the width is the full
            // physical width.
            windowManager.defaultDisplay.getRealMetrics(realMetrics)
            //compute screen size
            val screenWith = realMetrics.widthPixels
            val videoViewWidth = videoView.width
            //compute diffrence
            val spareSpace = screenWith - videoViewWidth
            //factor how much to resize
            val factor = (spareSpace * 2 / screenWith.toDouble());
            //videoH * factor
            val computeForHeight = videoView.height * factor;
            //new layout params with the enlarged height
            val newLayoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    (videoView.height + computeForHeight).toInt()
            )
            //same as in xml
            newLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            // The parent constraints on all four sides keep the resized view centered.
            newLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            newLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            newLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

            //set the view
            videoView.layoutParams = newLayoutParams

            //marker
            full = true
        }

        //fall back to origin viewstate
        fun normalScreen() {
            // Restores a wrap-content width and a parent-matching height.
            val oldDimensions = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            //same as in xml
            oldDimensions.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            oldDimensions.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            oldDimensions.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            oldDimensions.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            videoView.layoutParams = oldDimensions

            //marker
            full = false
        }

        /**
         * Returns the size state after switching, which the resize button uses to pick its icon;
         * if a switch throws, full is unchanged and returned as it was.
         */
        fun toggleSize(): Boolean {
            try {
                if (full) {
                    normalScreen()
                } else {
                    fullScreen()
                }

            } catch (e: Exception) {
            }
            return full
        }
    }

    /**
     * A non-null watcher means the controls are on screen. show, hide and toggle each lock on the
     * activity, and since the lock is reentrant, toggle can call the other two while holding it.
     */
    inner class PlayerControls {
        private var watcher: ProgressWatcher? = null
        /**
         * Creating a ProgressWatcher inflates and attaches the overlay; when one already exists,
         * the call does nothing.
         */
        fun show() {
            synchronized(this@VideoPlayer2) {
                try {
                    if (watcher == null) {
                        watcher = ProgressWatcher()
                        //show system ui
                        showSystemUi()
                    }

                } catch (e: Exception) {
                }
            }
        }

        /**
         * stop detaches the overlay and ends its refresh loop before the reference is dropped.
         */
        fun hide() {
            synchronized(this@VideoPlayer2) {
                try {
                    if (watcher != null) {
                        watcher!!.stop()
                        watcher = null
                        //hide system ui
                        hideSystemUI()
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Returns true when the controls are now shown, and false when they were hidden or when an
         * exception occurred.
         */
        fun toggle(): Boolean {
            synchronized(this@VideoPlayer2) {
                try {
                    if (watcher != null) {
                        //hide
                        hide()
                        return false
                    } else {
                        //show
                        show()
                        return true
                    }
                } catch (e: Exception) {
                }
            }
            return false
        }

        /**
         * One overlay instance. Its init inflates media_controls, wires every button and the seek
         * bar, starts a refresh loop, and attaches the view to container last.
         */
        inner class ProgressWatcher {

            /**
             * Holds a percentage from 0 to 100 of totalTime.
             */
            val progress: SeekBar
            lateinit var currentTimeTf: TextView
            lateinit var remainTimeTf: TextView
            lateinit var view: View
            /**
             * Set by stop; the refresh loop checks it before each pass.
             */
            var removed = false
            /**
             * True while the user drags the bar, so periodic refreshes do not overwrite the drag
             * position.
             */
            var isSeeking = false

            init {

                // Inflated without attaching so that wiring finishes before addView at the end of
                // init.
                view = LayoutInflater.from(applicationContext).inflate(R.layout.media_controls, container, false)
                val play = view.findViewById<ImageView>(R.id.play)

                //set icon if isPlaying
                if (videoView.isPlaying()) {
                    play.setImageDrawable(
                            ContextCompat.getDrawable(
                                    applicationContext,
                                    R.drawable.baseline_pause_white_36
                            )
                    );
                } else {
                    play.setImageDrawable(
                            ContextCompat.getDrawable(
                                    applicationContext,
                                    R.drawable.baseline_play_arrow_white_36
                            )
                    );
                }

                // Toggles playback and keeps the shared isPlaying flag in step with it, which
                // onResume reads.
                play.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        if (videoView.isPlaying()) {
                            play.setImageDrawable(
                                    ContextCompat.getDrawable(
                                            applicationContext,
                                            R.drawable.baseline_play_arrow_white_36
                                    )
                            );
                            isPlaying = false;
                            videoView.pause()
                        } else {
                            this@VideoPlayer2.isPlaying = true;
                            play.setImageDrawable(
                                    ContextCompat.getDrawable(
                                            applicationContext,
                                            R.drawable.baseline_pause_white_36
                                    )
                            );
                            videoView.start()
                        }
                    }

                })
                //resize onclick function
                var resizer = view.findViewById<ImageView>(R.id.fullscreen)
                resizer.setOnClickListener({
                    if (scene.toggleSize()) {
                        resizer.setImageDrawable(
                                ContextCompat.getDrawable(
                                        applicationContext,
                                        R.drawable.baseline_fullscreen_exit_white_36
                                )
                        );
                    } else {
                        resizer.setImageDrawable(
                                ContextCompat.getDrawable(
                                        applicationContext,
                                        R.drawable.baseline_fullscreen_white_36
                                )
                        );
                    }
                })
                if (scene.isFullscreen()) {
                    resizer.setImageDrawable(
                            ContextCompat.getDrawable(
                                    applicationContext,
                                    R.drawable.baseline_fullscreen_exit_white_36
                            )
                    );
                }
                try {
                    view.findViewById<TextView>(R.id.title).setText(title)
                } catch (e: Exception) {
                }
                view.findViewById<View>(R.id.forward).apply {
                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Skips forward 10,000 ms, clamped to the duration: at 95 s of a 100 s
                            // video the target is 105,000 and becomes 100,000.
                            var temp = videoView.getCurrentPosition() + (5 * 2 * 1000);
                            if (temp > totalTime) {
                                temp = totalTime.toInt();
                            }
                            videoView.seekTo(temp);
                            updateSeek()
                        }
                    })
                }
                view.findViewById<View>(R.id.backward).apply {
                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Skips back 10,000 ms, clamped at 0: from 4 s the target of -6,000
                            // becomes 0.
                            var temp = videoView.getCurrentPosition() - (5 * 2 * 1000);
                            if (temp < 0) {
                                temp = 0;
                            }
                            videoView.seekTo(temp)
                            updateSeek()
                        }
                    });
                }

                //first the bar
                progress = view.findViewById(R.id.progress)
                progress.setOnSeekBarChangeListener(Seeking())
                currentTimeTf = view.findViewById(R.id.current_time)
                remainTimeTf = view.findViewById(R.id.remain_time)
                // Shows the total duration once; the field is not updated during playback.
                remainTimeTf.setText(TimeFormater(totalTime).toString())


                // Fills the bar at once instead of waiting for the first loop pass.
                updateSeek()
                //keep the bar updated until the controls are removed
                Async.run(Runnable {
                    while (!removed) {
                        runOnUiThread { updateSeek() }
                        SystemClock.sleep(250)
                    }
                })

                container.addView(view)


            }


            /**
             * Position as a percentage of the duration: 30,000 ms of 120,000 ms gives 25.
             */
            fun updateSeek() {
                try {
                    if (isSeeking) {
                        return
                    }
                    var crTime = videoView.getCurrentPosition()
                    progress.setProgress(((crTime / totalTime.toDouble()) * 100).toInt());
                    currentTimeTf.setText(TimeFormater(crTime.toLong()).toString())
                } catch (ex: Exception) {
                }

            }

            /**
             * The view is removed before the flag is set, so the loop may run once more against a
             * detached view.
             */
            fun stop() {
                container.removeView(view)
                removed = true
            }

            /**
             * Tracks the target of a drag in seekTime and seeks only when the finger lifts, not on
             * every change.
             */
            private inner class Seeking : SeekBar.OnSeekBarChangeListener {
                private var seekTime: Int = 0
                override fun onProgressChanged(seekBar: SeekBar?, progValue: Int, fromUser: Boolean) {
                    synchronized(this@VideoPlayer2) {
                        if (isSeeking) {
                            // Only user drags update the target: progress 40 of a 120,000 ms video
                            // gives 48,000 ms. Refreshes set no progress while isSeeking is true.
                            seekTime = (totalTime * (progValue / 100.0)).toInt();
                            currentTimeTf.setText(TimeFormater(seekTime.toLong()).toString())
                        }
                    }
                }

                /**
                 * Starting from the current position means that a touch released without moving
                 * seeks back to where playback already was.
                 */
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    synchronized(this@VideoPlayer2) {
                        isSeeking = true
                        try {
                            seekTime = videoView.getCurrentPosition()
                        } catch (e: Exception) {
                        }
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    try {
                        // isSeeking is cleared only after the seek, so refreshes resume from the
                        // new position.
                        videoView.seekTo(seekTime);
                        isSeeking = false
                    } catch (e: Exception) {
                    }
                }
            }
            //end Seeking

        }
        //end progresswatcher
    }
    //end PlayerControlls
}
