// Stand-in for the push SDK (Pushwoosh), which cannot be had: only the members the app calls, plus
// fromManifest, which does what the SDK does on a push: it makes the factory the manifest names.
package com.pushwoosh.notification

import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat

/**
 * Makes the notification shown for a push; apps subclass it and name the subclass in the manifest
 * meta-data com.pushwoosh.notification_factory.
 */
open class PushwooshNotificationFactory {

    var applicationContext: Context? = null
        private set

    /**
     * The SDK's own notification: the payload's "header" as title (the app name when absent) and
     * its "title" as text.
     */
    open fun onGenerateNotification(pushMessage: PushMessage): Notification? {
        val context = applicationContext ?: return null
        val payload = pushMessage.toBundle()
        return NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(payload.getString("header") ?: context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(payload.getString("title"))
            .setAutoCancel(true)
            .build()
    }

    companion object {
        private const val META_DATA_NOTIFICATION_FACTORY = "com.pushwoosh.notification_factory"
        private const val DEFAULT_CHANNEL_ID = "default"

        /**
         * The factory class named in the manifest meta-data (this class when there is none),
         * made with the application context.
         */
        @JvmStatic
        fun fromManifest(context: Context): PushwooshNotificationFactory {
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            val className = metaData?.getString(META_DATA_NOTIFICATION_FACTORY)
            val factory = className?.let {
                Class.forName(it).getDeclaredConstructor().newInstance() as PushwooshNotificationFactory
            } ?: PushwooshNotificationFactory()
            factory.applicationContext = context.applicationContext
            return factory
        }
    }
}
