/*
 * Gives screens without a presenter the same startup as the presenter-backed base: a transparent
 * status bar, an analytics instance and a screen name from the subclass. It also logs back
 * presses, shows a fixed generic error dialog and logs events tagged with that screen name.
 */
package uae.unilabs.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import uae.unilabs.R
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.logAnalyticsEvent
import uae.unilabs.utils.extension.logBackButtonEvent
import uae.unilabs.utils.extension.makeStatusBarTransparent
import uae.unilabs.views.dialog.OptionsDialog

abstract class BaseActivityNoPresenter : AppCompatActivity() {

    protected var screenName = ""
    protected var firebaseAnalytics: FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // This is set last in onCreate, and logEvent and onBackPressed both read it.
        screenName = setScreenName()
    }

    override fun onBackPressed() {
        firebaseAnalytics.logBackButtonEvent(screenName)
        super.onBackPressed()
    }

    /**
     * Takes no message and always shows the generic title and text.
     */
    protected fun showGenericErrorMessage() {
        OptionsDialog.newInstance()
                .setTitle(getString(R.string.error_generic_title))
                .setMessage(getString(R.string.error_generic_message))
                .configurePositiveButton(getString(android.R.string.ok))
                .show(supportFragmentManager)
    }

    protected open fun setScreenName(): String = ""

    protected fun logEvent(
        eventName: String,
        category: Constants.Firebase.AnalyticsCategory,
        label: String? = null,
        value: String? = null
    ) {
        firebaseAnalytics?.logAnalyticsEvent(screenName, eventName, category, label, value)
    }
}
