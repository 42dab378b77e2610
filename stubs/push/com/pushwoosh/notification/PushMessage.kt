// Stand-in for the push SDK (Pushwoosh), which cannot be had: only the members the app calls.
package com.pushwoosh.notification

import android.os.Bundle
import org.json.JSONObject

/**
 * A received push: its payload as the bundle it arrived in.
 */
class PushMessage(private val extras: Bundle) {

    /**
     * A push whose payload is the given JSON object, each value as a string, as push data arrives.
     */
    constructor(payload: JSONObject) : this(Bundle().apply {
        for (key in payload.keys()) {
            putString(key, payload.get(key).toString())
        }
    })

    /**
     * The payload bundle itself, not a copy.
     */
    fun toBundle(): Bundle = extras

    /**
     * A new JSON object with the payload as it is now.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        for (key in extras.keySet()) {
            put(key, JSONObject.wrap(extras.get(key)))
        }
    }
}
