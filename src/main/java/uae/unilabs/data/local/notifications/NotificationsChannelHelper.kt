/*
 * Registers the app's general notification channel and its group with the system, only on Android
 * O and later, where channels exist. The group is created first because the channel refers to it
 * by id. NotificationFactory builds its notifications on this same channel id.
 */
package uae.unilabs.data.local.notifications

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import uae.unilabs.R
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.getColorWithId

class NotificationsChannelHelper(private val context: Context) {

    fun createNotificationChannels() {
        if (BuildUtils.isOreoMinVersion()) {
            // When the service lookup does not yield a NotificationManager, both ?. calls are
            // skipped and nothing is created.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

            notificationManager?.createNotificationChannelGroup(
                NotificationChannelGroup(
                    Constants.Notifications.NOTIFICATION_GENERAL_GROUP_CHANNEL_ID,
                    Constants.Notifications.NOTIFICATION_GENERAL_GROUP_CHANNEL_NAME
                )
            )

            val channel = NotificationChannel(
                Constants.Notifications.NOTIFICATION_GENERAL_CHANNEL_ID,
                Constants.Notifications.NOTIFICATION_GENERAL_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            with(channel) {
                enableLights(true)
                lightColor = getColorWithId(context, R.color.colorAccent)
                setShowBadge(true)
                enableVibration(true)
                description = "General Unilabs notifications"
                group = Constants.Notifications.NOTIFICATION_GENERAL_GROUP_CHANNEL_ID
            }

            // Android keeps a user's changes to an existing channel, so calling this again with
            // the same id does not reset its importance.
            notificationManager?.createNotificationChannel(channel)
        }
    }
}
