// Stand-in for the push SDK (Pushwoosh), which cannot be had: only the members the app calls.
// The setting is kept in memory so that tests can read it.
package com.pushwoosh.notification

object PushwooshNotificationSettings {
    private var multiNotificationMode = false

    @JvmStatic
    fun setMultiNotificationMode(on: Boolean) {
        multiNotificationMode = on
    }

    @JvmStatic
    fun isMultiNotificationMode(): Boolean = multiNotificationMode
}
