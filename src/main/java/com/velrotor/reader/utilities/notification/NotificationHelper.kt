/*
 * Builds the app's notifications and manages their channels. createNotification fills in the
 * shared fields of a builder for a given channel id, removeNotification cancels notifications by
 * ids taken from catalog ids, and createNotificationChannels registers the channels those ids
 * refer to. On Android versions that use channels, a notification posted to an unregistered
 * channel is not shown, so the channels should be registered before notifications are posted.
 */
package com.velrotor.reader.utilities.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.utilities.StringHelper

fun createNotification(
        context: Context,
        smallIcon: Int,
        title: String,
        text: String?,
        bigText: String?,
        timestamp: Long,
        pendingIntent: PendingIntent?,
        channel: String): NotificationCompat.Builder {
    // A tap on the notification dismisses it because of auto-cancel; a null pendingIntent leaves
    // the notification with no tap action.
    val builder = NotificationCompat.Builder(context, channel)
            .setWhen(timestamp)
            .setContentTitle(title)
            .setContentIntent(pendingIntent)
            .setSmallIcon(smallIcon)
            .setAutoCancel(true)
    if (text != null) {
        builder.setContentText(text)
    }
    if (bigText != null) {
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
    }
    // When Application.isAmazon() is true on Lollipop or later, the notification is marked as a
    // recommendation, stays on this device and becomes ongoing, so the user cannot swipe it away.
    if (Application.isAmazon() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLocalOnly(true)
                .setOngoing(true)
    }
    // The builder is returned unbuilt, so callers can add fields before building and posting it.
    return builder
}

/**
 * Each catalog's catalogId, as Int, is used as the notification id, so a notification is only
 * removed here if it was posted with that same id; an empty list cancels nothing.
 */
fun removeNotification(catalogs: List<Catalog>) {
    val notificationManager = Application.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    for (id in catalogs.asSequence().map { it.catalogId.toInt() }) {
        notificationManager?.cancel(id)
    }
}

fun createNotificationChannels() {
    val res = Application.getAppResources()
    val notificationManager = Application.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    if (notificationManager != null) {
        // Download Progress Channel
        val downloadChannel = NotificationChannel("download_channel",
                        res.getString(R.string.download),
                        NotificationManager.IMPORTANCE_LOW)
        downloadChannel.description = ""
        downloadChannel.enableLights(false)
        downloadChannel.enableVibration(false)
        downloadChannel.setShowBadge(false)
        // The download channel is always created once the manager exists: low importance, with no
        // lights, vibration or badge.
        notificationManager.createNotificationChannel(downloadChannel)

        // Push Notification Channel
        if (res.getBoolean(R.bool.use_cloud_messaging)) {
            // Created only when use_cloud_messaging is true; its name is the string lowercased and
            // then passed through StringHelper.capitalize.
            val channelName = StringHelper.capitalize(res.getString(R.string.google_push_messaging).toLowerCase())
            val pushChannel = NotificationChannel("push_notification_channel",
                            channelName,
                            NotificationManager.IMPORTANCE_LOW)
            pushChannel.description = ""
            pushChannel.enableLights(true)
            pushChannel.lightColor = res.getColor(R.color.theme_primary, null)
            pushChannel.enableVibration(true)
            pushChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(pushChannel)
        }

        // Auto Download Channel
        if (res.getBoolean(R.bool.auto_download_enable)) {
            // Created only when auto_download_enable is true; it is a separate channel from the
            // one above, with its own id, accent-coloured lights and a badge.
            val downloadChannel = NotificationChannel("auto_download_channel",
                            res.getString(R.string.use_auto_download),
                            NotificationManager.IMPORTANCE_LOW)
            downloadChannel.description = ""
            downloadChannel.enableLights(true)
            downloadChannel.lightColor = res.getColor(R.color.theme_accent_1, null)
            downloadChannel.enableVibration(false)
            downloadChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(downloadChannel)
        }
    }
}
