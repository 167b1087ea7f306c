/*
 * Groups helper actions for the Main activity. Creating it checks the overlay ("draw over other
 * apps") permission and, when that permission is missing, opens the system settings screen where
 * the user can grant it. The remaining methods do three things: open the download tool activity in
 * a new task, show a simple one-button alert, or place a small overlay bubble that reopens Main
 * with a share intent.
 */
package com.altedor.repodownload

import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import com.altedor.tools.Async

/**
Implements some features of the Main activity outside of that class.
 */
class MainExtension(val main:Main) {
    /**
     * This runs during construction, so the settings screen can appear while Main is still setting
     * itself up.
     */
    init {
        if (!haveSystemAlertPermission())
            askUserForFloatingDialogsPermision()
    }

    fun askUserForFloatingDialogsPermision() {
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
        main.startActivity(intent)
    }

    fun haveSystemAlertPermission(): Boolean {
        // Before API 23 the overlay permission is granted at install time, so the method returns
        // true without asking.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(main)
        } else
            true;
    }

    //opens DownloadToolActivity in a new task.
    fun showDialog() {
        val intent = Intent(main, DownloadToolActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        main.startActivity(intent)
    }

    fun showAlert() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(main)
        builder.setMessage("Hello World")
        builder.setPositiveButton(main.getString(R.string.ok_text)) { di, i ->
            di.dismiss()
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    private fun showFloatingBubble() {
        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)

        // Because of the gravity, offsets count from the bottom-right corner. So x = 100 and y =
        // 100 place the bubble 100 px in from the right edge and 100 px up from the bottom.
        params.gravity = Gravity.BOTTOM or Gravity.RIGHT
        params.x = 100
        params.y = 100
        val windowManager: WindowManager = main.getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
        val bubble = LayoutInflater.from(main).inflate(R.layout.bubble_dialog, null)

        windowManager.addView(bubble, params)
        bubble.setOnClickListener {
            val intent = Intent(main, Main::class.java)
            intent.putExtra(Intent.EXTRA_TEXT, "https://clipboard")
            intent.type = "text/plain"
            intent.action = Intent.ACTION_SEND
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                main.startActivity(intent)
            } catch (e: Exception) {
            }
            // This removal is guarded because the timed removal below may already have detached
            // the bubble, and removing a detached view throws.
            try {
                windowManager.removeView(bubble)
            } catch (e: Exception) {
            }
        }
        // removes the bubble after 5 seconds
        Async.run(Runnable {
            try {
                Thread.sleep(5000)
            } catch (e: Exception) {
            }
            // The tap and the timer both remove the bubble, and whichever runs first wins. The
            // later removeView call fails, and its exception is ignored.
            try {
                windowManager.removeView(bubble)
            } catch (e: Exception) {

            }
        })
    }
}
