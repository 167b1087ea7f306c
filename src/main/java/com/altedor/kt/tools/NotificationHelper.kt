/*
 * Builds and posts one notification from resource ids for title and text, an optional custom
 * RemoteViews layout and an intent opened on tap. build() first registers the channel on Android O
 * and later, then fills the builder and attaches a PendingIntent; sendNotification() posts the
 * result under notificationId. cancel() removes only that id, while cancelAllPrevNotifications()
 * clears every notification of the app and, on O and later, deletes the channel, which the next
 * build() recreates.
 */
package com.altedor.kt.tools

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.altedor.repodownload.R

class NotificationHelper (val context: Context,
                          val notificationId: Int = 100,
                          val channelId: String,
                          val icon: Int,
                          val title: Int,
                          val text: Int,
                          val view: RemoteViews? = null,
                          val resultIntent: Intent,
                          val color: Int = 0xFFF) {
    val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val resoures = context.resources

    fun build(): Notification {
        // The channel is registered first because on O and later a notification posted to a
        // channel that does not exist is not shown.
        val builder = NotificationCompat.Builder(context, buildNotificationChannel())
        builder.setSmallIcon(icon)

        try{
            builder.setContentTitle(resoures.getString(title))
                    .setContentText(resoures.getString(text))
                    .setDefaults(Notification.DEFAULT_ALL or Notification.FLAG_SHOW_LIGHTS)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setAutoCancel(true)
                    .setColorized(true)
                    .color = color
            if (view != null) builder.setContent(view)
        } catch (e: Exception) {
            // If any styling call throws, only title and text are set again on the same builder;
            // calls that succeeded before the throw stay in effect.
            builder.setContentTitle(resoures.getString(title))
                .setContentText(resoures.getString(text))
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes equal intents share one PendingIntent, so
        // the extras of the newest resultIntent replace older ones.
        val resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        builder.setContentIntent(resultPendingIntent)
        return builder.build()
    }

    fun sendNotification() {
        mNotificationManager.notify(notificationId, build())
    }

    private fun buildNotificationChannel(): String {
        // Running this on every build is allowed: creating an existing channel id again only
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelName = context.resources
                    .getString(R.string.notitification_channel_name)
            val notificationChannelDescription = context.resources
                    .getString(R.string.notitification_channel_description)
            val notificationChannel = NotificationChannel(
                    channelId,
                    notificationChannelName,
                    NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = notificationChannelDescription
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
        return channelId
    }

    fun cancelAllPrevNotifications() {
        mNotificationManager.cancelAll()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mNotificationManager.deleteNotificationChannel(channelId)
    }

    fun cancel() {
        mNotificationManager.cancel(notificationId)
    }
}
