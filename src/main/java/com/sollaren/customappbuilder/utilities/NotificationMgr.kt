/*
 * Builds and posts notifications on one high and one low importance channel, each kind with a
 * fixed ID. On Android 8.0 and later createChannels must have created the channels before
 * notifications sent to those channel IDs appear. createNotification always returns the built
 * notification and posts it under notificationId only when notify is true; posting again with the
 * same ID replaces the one shown, and cancelNotification removes it. Below 8.0 there are no
 * channels, so the high importance channel ID is turned into lights, sound and high priority on
 * the notification itself.
 */
package com.sollaren.customappbuilder.utilities

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.sollaren.federal.R

class NotificationMgr {

    companion object {
        /**
         * On Android 8.0 and later these IDs must match the channels created in createChannels;
         * below 8.0 only HIGH_IMPORTANCE_CHANNEL_ID has an effect.
         */
        const val LOW_IMPORTANCE_CHANNEL_ID         = "cab_low_importance_channel"
        const val HIGH_IMPORTANCE_CHANNEL_ID        = "cab_high_importance_channel"

        /**
         * Distinct IDs let different kinds be shown together, while repeat notifications of one
         * kind replace each other.
         */
        const val MESSAGE_NOTIFICATION_ID           = 1001
        const val ORDER_NOTIFICATION_ID             = 1002
        const val FOREGROUND_NOTIFICATION_ID        = 1003
        const val DOZE_NOTIFICATION_ID              = 1004
        const val TIMEKEEPING_NOTIFICATION_ID       = 1005
        const val LOCATION_DISABLED_NOTIFICATION_ID = 1006
        const val TRANSFER_NOTIFICATION_ID          = 1007

        const val TRANSFER_SUBMISSION_FAILED_NOTIFICATION_ID = 1008

        private fun getManager(context: Context): NotificationManager {
            return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        /**
         * whenMillis -1 means no timestamp is shown; text, subText and intent may be null.
         */
        @JvmStatic
        fun createNotification(context: Context, notificationId: Int, title: String, text: String?,
                               subText: String?, autoCancel: Boolean, ongoing: Boolean,
                               onlyAlertOnce: Boolean, whenMillis: Long, notify: Boolean,
                               channelId: String, intent: Intent?): Notification {
            val contentIntent = if (intent != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal under
                // Intent.filterEquals share one PendingIntent, whose extras the latest call
                // replaces.
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                null
            }
            // From Android 8.0 on, the channel decides lights, sound and importance, so this
            // branch sets none of them on the builder.
            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val builder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(Utilities.getLauncherIconBitmap(context))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSubText(subText)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing)
                    .setOnlyAlertOnce(onlyAlertOnce)
                    .setContentIntent(contentIntent)
                // -1 is the marker for no timestamp; any other value, such as
                // System.currentTimeMillis(), is shown as the notification's time.
                if (whenMillis != -1L) {
                    builder
                        .setWhen(whenMillis)
                        .setShowWhen(true)
                }
                builder.build()
            } else {
                // Channels do not exist here, so the channel ID passed to the builder is empty and
                // channelId only selects the styling below.
                @Suppress("DEPRECATION")
                val builder = NotificationCompat.Builder(context, "")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(Utilities.getLauncherIconBitmap(context))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSubText(subText)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing)
                    .setOnlyAlertOnce(onlyAlertOnce)
                    .setContentIntent(contentIntent)
                // Only the high importance ID gets red lights blinking 500 ms on and 500 ms off,
                // the default notification sound and high priority; the low one keeps the builder
                // defaults.
                if (channelId == HIGH_IMPORTANCE_CHANNEL_ID) {
                    builder
                        .setLights(Color.RED, 500, 500)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(Notification.PRIORITY_HIGH)
                }
                if (whenMillis != -1L) {
                    builder
                        .setWhen(whenMillis)
                        .setShowWhen(true)
                }
                builder.build()
            }
            // When notify is false the notification is only built and returned for the caller to
            // post or use.
            if (notify) {
                getManager(context).notify(notificationId, notification)
            }
            return notification
        }

        @JvmStatic
        @SuppressLint("WrongConstant")
        fun createChannels(context: Context) {
            // Below Android 8.0 nothing is created, since notifications there carry their own
            // settings from createNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // create high importance channel
                NotificationChannel(
                    HIGH_IMPORTANCE_CHANNEL_ID,
                    context.getString(R.string.important),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    // Lights, sound and lock screen visibility apply to every notification on this
                    // channel; once the channel exists, later calls with the same ID do not change
                    // these settings.
                    enableLights(true)
                    lightColor = Color.RED
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        Notification.AUDIO_ATTRIBUTES_DEFAULT
                    )
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }.also { hiChannel ->
                    getManager(context).createNotificationChannel(hiChannel)
                }
                // create low importance channel
                NotificationChannel(
                    LOW_IMPORTANCE_CHANNEL_ID,
                    context.getString(R.string.information),
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    // Low importance notifications add no badge to the launcher icon.
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }.also { lowChannel ->
                    getManager(context).createNotificationChannel(lowChannel)
                }
            }
        }

        @JvmStatic
        fun cancelNotification(context: Context, notificationId: Int) {
            // Cancels the notification this app posted under this ID without a tag; an ID with
            // nothing shown is ignored.
            getManager(context).cancel(notificationId)
        }
    }
}
