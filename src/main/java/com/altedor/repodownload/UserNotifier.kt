/*
 * Builds and posts one high-priority notification that opens Main with a plain-text send intent
 * when tapped. Construction creates the notification channel on Android O and later, so the
 * channel exists before sendNotification passes its id to the builder. The body uses a custom
 * layout that shows the short site name of UserUrlStateMonitorService.mInitialUrl. If the custom
 * view cannot be built, it falls back to a plain title and text. Each post reuses notification id
 * 1, so a new notification replaces the previous one, and cancelAllPrevNotifications clears
 * everything this app has posted.
 */
package com.altedor.repodownload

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
import androidx.core.content.ContextCompat

import java.net.URL
import java.util.Locale

class UserNotifier(private val cont : Context) {
    /**
     * The same id is used when the channel is created and when the builder is made, so the two
     * must stay equal.
     */
    private var channelId = "downit_app_notification_channel"
    internal var mNotificationManager: NotificationManager =
        cont.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Property initializers and init blocks run in declaration order, so mNotificationManager is
     * already set when the channel is created here.
     */
    init {
        buildNotificationChannel()
    }
    // Short site name of the monitored URL, e.g. "example" for "https://m.example.com/..."
    private fun getUrlSourceName() : String {
        try {
            val uri = URL(UserUrlStateMonitorService.mInitialUrl)
            var link = uri.host.trim { it <= ' ' }.lowercase(Locale.getDefault())
            if (link.startsWith("http://")) link = link.substring(7)
            if (link.startsWith("https://")) link = link.substring(8)
            // check throws IllegalStateException for a host that contains a slash; the catch below
            // turns that, and any URL parse failure, into an empty string.
            check(!link.contains("/"))
            if (link.startsWith("m.")) link = link.substring(2)
            if (link.startsWith("www.")) link = link.substring(4)
            var result = link.split("\\.".toRegex()).dropLastWhile{ it.isEmpty() }.toTypedArray()
            return result[0]
        }catch (e : Exception) {

        }
        return ""
    }
    fun sendNotification() {
        var builder : NotificationCompat.Builder
        // Below Android O the builder takes no channel id.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            builder = NotificationCompat.Builder(cont, channelId)
        else
            builder = NotificationCompat.Builder(cont)
        // common requirements
        builder.setSmallIcon(R.drawable.ic_stat_name)
        //Build the notification:
        try {
            // If the layout or any builder call in this block throws, the catch posts a plain
            // notification with only a title and text.
            val contentView =  RemoteViews(cont.packageName, R.layout.notification_view)
            try {
                val source = getUrlSourceName().trim { it <= ' ' }
                // Without a source name the layout keeps its own text for download_url.
                if (source.isNotEmpty())
                contentView.setCharSequence(R.id.download_url,"setText","from $source")
            } catch (_: Exception) {}
            builder.setContentTitle(cont.resources.getString(R.string.notification_title))
                .setContentText(cont.resources.getString(R.string.notification_text))
                .setContent(contentView)
                .setCustomHeadsUpContentView(contentView)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setColorized(true)
                .setColor(
                    ContextCompat.getColor(
                        cont,
                        R.color.red
                    )
                )
        } catch (e : java.lang.Exception) {
            builder.setContentTitle(cont.resources.getString(R.string.notification_title))
                .setContentText(cont.resources.getString(R.string.notification_text))
        }
        // add notify intent
        val intent = Intent(cont, Main::class.java)
        // Tapping sends Main an ACTION_SEND plain-text intent that carries a fixed text extra.
        intent.putExtra(Intent.EXTRA_TEXT, "https://clipboard")
        intent.type = "text/plain"
        intent.action = Intent.ACTION_SEND
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent
        // and update its extras.
        builder.setContentIntent(
                PendingIntent.getActivity(
                    cont,
                    0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        // Issue the notification:
        mNotificationManager.notify(1, builder.build())
    }
    private fun buildNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        try {
            // An existing channel is left as it is; a failing lookup is ignored and creation goes
            // ahead.
            if (mNotificationManager.getNotificationChannel(channelId) != null)
                return
        } catch (e : Exception) {}
        // Create the notification channel if needed
        val name = cont.resources.getString(R.string.notitification_channel_name)
        val description = cont.resources.getString(R.string.notitification_channel_description)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = description
        // A failure while setting these options is ignored, and the channel is still created with
        // whatever was applied before the failure.
        try {
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setBypassDnd(true)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }catch (e : Exception) {}
        mNotificationManager.createNotificationChannel(channel)
    }
    /**
     * cancelAll removes every notification this app has posted, not only id 1.
     */
    fun cancelAllPrevNotifications() {
        mNotificationManager.cancelAll()
    }
}
