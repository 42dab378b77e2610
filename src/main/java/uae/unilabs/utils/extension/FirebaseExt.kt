/*
 * Builds a Bundle of analytics parameters and logs it as a Firebase event, doing nothing when the
 * analytics instance is null. The back-button helper calls the general logger with a fixed event
 * name and the NAVIGATION category.
 */
package uae.unilabs.utils.extension

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import uae.unilabs.utils.Constants

fun FirebaseAnalytics?.logAnalyticsEvent(screenName: String, eventName: String, analyticsCategory: Constants.Firebase.AnalyticsCategory,
                                         label: String? = null, value: String? = null) {
    if (this == null) return
    with(Bundle()) {
        putString("category", analyticsCategory.category)

        // An empty screen name is left out rather than sent blank.
        if (screenName.isNotEmpty())
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)

        label?.let {
            // Longer labels keep only their first FIREBASE_EVENT_VALUE_LENGTH_LIMIT characters.
            val adjustedLabel = if (it.length > Constants.Firebase.FIREBASE_EVENT_VALUE_LENGTH_LIMIT) it.substring(0, Constants.Firebase.FIREBASE_EVENT_VALUE_LENGTH_LIMIT) else it
            putString("label", adjustedLabel)
        }

        value?.let {
            putString(FirebaseAnalytics.Param.VALUE, it)
        }

        // Inside with, plain this is the Bundle, so the label reaches the analytics receiver.
        this@logAnalyticsEvent.logEvent(eventName, this)
    }
}


fun FirebaseAnalytics?.logBackButtonEvent(screenName: String) {
    logAnalyticsEvent(screenName, "SelectBack", Constants.Firebase.AnalyticsCategory.NAVIGATION)
}
