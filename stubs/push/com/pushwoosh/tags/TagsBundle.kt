// Stand-in for the push SDK (Pushwoosh), which cannot be had: only the members the app calls.
package com.pushwoosh.tags

class TagsBundle internal constructor(private val tags: Map<String, Any?>) {
    fun toMap(): Map<String, Any?> = tags
}
