// Stand-in for the push SDK (Pushwoosh), which cannot be had: only the members the app calls.
package com.pushwoosh.tags

object Tags {
    @JvmStatic
    fun stringTag(name: String, value: String): TagsBundle = TagsBundle(mapOf(name to value))
}
