// Stand-in for the push SDK (Pushwoosh), which cannot be had: only the members the app calls, no
// network. Registration and tags are kept in memory so that tests can read them.
package com.pushwoosh

import com.pushwoosh.tags.TagsBundle

class Pushwoosh private constructor() {

    /**
     * Whether registerForPushNotifications was called.
     */
    var isRegisteredForPushNotifications = false
        private set

    /**
     * Every tag set so far, the last value for each name.
     */
    val tags: Map<String, Any?>
        get() = storedTags

    private val storedTags = linkedMapOf<String, Any?>()

    fun registerForPushNotifications() {
        isRegisteredForPushNotifications = true
    }

    fun setTags(tags: TagsBundle) {
        storedTags.putAll(tags.toMap())
    }

    companion object {
        private val instance = Pushwoosh()

        @JvmStatic
        fun getInstance(): Pushwoosh = instance
    }
}
