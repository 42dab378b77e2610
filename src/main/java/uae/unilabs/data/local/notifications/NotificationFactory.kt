/*
 * Builds the local notification for each incoming Pushwoosh push. onGenerateNotification reads the
 * title and body from the push JSON and makes sure a link is set. It then calls sendNotification,
 * which builds the notification on the general channel and publishes a RefreshNotificationsEvent
 * on RxBus. Any exception along the way falls back to the library's default notification.
 */
package uae.unilabs.data.local.notifications

import android.app.Notification
import androidx.core.app.NotificationCompat
import com.pushwoosh.notification.PushMessage
import com.pushwoosh.notification.PushwooshNotificationFactory
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.RefreshNotificationsEvent
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.getColorWithId

class NotificationFactory : PushwooshNotificationFactory() {

    override fun onGenerateNotification(pushMessage: PushMessage): Notification? =
        try {
            // The title is read from the "header" key and the body from the "title" key; optString
            // gives an empty string when a key is absent.
            val jsonObject = pushMessage.toJson()
            val title = jsonObject.optString(PAYLOAD_TITLE)
            val message = jsonObject.optString(PAYLOAD_BODY)
            // Pushes without a link open the notifications screen
            if (!jsonObject.has(PAYLOAD_URL)) {
                pushMessage.toBundle().putString(PAYLOAD_URL, DEFAULT_DEEP_LINKING)
            }
            sendNotification(title, message)
        } catch (e: Exception) {
            // Catches failures in parsing or building and hands the push to the library's own
            // notification.
            super.onGenerateNotification(pushMessage)
        }

    /**
     * Returns null when the factory has no application context.
     */
    private fun sendNotification(title: String?, message: String): Notification? = applicationContext?.let {
        // An empty or missing title, for example "", is replaced by the app_name string.
        val notificationTitle = if (title.isNullOrEmpty()) applicationContext?.getString(R.string.app_name) ?: "" else title
        NotificationCompat.Builder(it, Constants.Notifications.NOTIFICATION_GENERAL_CHANNEL_ID)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(message)
                .setBigContentTitle(notificationTitle))
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(notificationTitle)
            .setContentText(message)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setColor(getColorWithId(it, R.color.colorAccent))
            .also {
                // From Android O the channel controls sound and vibration, so older versions get
                // them through the defaults instead.
                if (BuildUtils.isOreoMinVersion()) {
                    it.setChannelId(Constants.Notifications.NOTIFICATION_GENERAL_CHANNEL_ID)
                } else {
                    it.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                }
            }
            .apply { RxBus.publish(RefreshNotificationsEvent()) }
            .build()
    }

    companion object {
        private const val PAYLOAD_TITLE = "header"
        private const val PAYLOAD_BODY = "title"
        private const val PAYLOAD_URL = "l"
        private const val DEFAULT_DEEP_LINKING = "unilabs_uae://app/notifications"
    }
}
