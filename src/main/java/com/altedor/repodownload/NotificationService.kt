/*
 * A foreground service that keeps a persistent notification built with an Intent for Main. Each
 * start command initialises UserUrlStateMonitorService with this service. It can also forward
 * clipboard changes to a listener.
 */
package com.altedor.repodownload

import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.altedor.kt.tools.NotificationHelper

class NotificationService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // This runs on every start command, including repeated starts of an already running
        // service.
        UserUrlStateMonitorService.init(this)

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(p0: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()

        val ready = Intent(this, Main::class.java)

        // The same id goes to NotificationHelper and to startForeground, so both refer to one
        // notification.
        val id = 15
        val notificationColor = ContextCompat.getColor(this, R.color.red)
        val notification = NotificationHelper(
                applicationContext,
                id,
                "me.altedor.downit.not_ser",
                R.mipmap.ic_launcher,
                R.string.notification_detector_title,
                R.string.notification_detector_text,
                null,
                ready,
                notificationColor
        ).build()
        // onCreate runs before onStartCommand, so the service is already in the foreground when
        // init is called.
        startForeground(id, notification)
    }

    fun addOnClipboardDataChanged(listener: OnClipboardDataChanged) {
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.addPrimaryClipChangedListener(object : ClipboardManager.OnPrimaryClipChangedListener {
                override fun onPrimaryClipChanged() {
                    listener.onChange(clipboard.primaryClip)
                }
            })
            // The listener is called once immediately with the current clip, then again on each
            // change. Errors while registering are swallowed.
            listener.onChange(clipboard.primaryClip)
        } catch (e: Exception) {
        }
    }

    interface OnClipboardDataChanged {

        fun onChange(data: ClipData?)
    }
}
