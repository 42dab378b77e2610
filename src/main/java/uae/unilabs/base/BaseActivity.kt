/*
 * Supplies the shared lifecycle for presenter-backed screens: onCreate makes the status bar
 * transparent, gets the analytics instance, asks the subclass for a screen name and a presenter,
 * and attaches the activity as the view, and onDestroy detaches it. Errors sent to onErrorReceived
 * are sorted into no-op, no-internet or general handlers that subclasses override. Generic error
 * dialogs and one reused loading dialog are shown through the support fragment manager.
 */
package uae.unilabs.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import uae.unilabs.R
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.logAnalyticsEvent
import uae.unilabs.utils.extension.logBackButtonEvent
import uae.unilabs.utils.extension.makeStatusBarTransparent
import uae.unilabs.views.dialog.LoadingDialog
import uae.unilabs.views.dialog.OptionsDialog

abstract class BaseActivity<V : BaseContract.View, P : BaseContract.Presenter<V>>
    : AppCompatActivity(), BaseContract.View {

    /**
     * Filled from setScreenName in onCreate and attached to back-button and analytics events; it
     * stays empty until then.
     */
    protected var screenName: String = ""
    protected var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Created on first use in changeLoadingVisibility and then reused, so repeated calls work on
     * one dialog.
     */
    private var loadingDialog: LoadingDialog? = null

    var presenter: P? = null
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        screenName = setScreenName()
        presenter = createPresenter()
        // The cast is unchecked, so a subclass must also implement V for the presenter's calls on
        // the view to work.
        presenter?.attachView(this as V)
    }

    override fun onDestroy() {
        // The presenter is told the view is gone before the activity's own teardown runs.
        presenter?.detachView()
        super.onDestroy()
    }

    override fun onBackPressed() {
        firebaseAnalytics.logBackButtonEvent(screenName)
        super.onBackPressed()
    }

    override fun onErrorReceived(exception: Throwable) {
        if (exception is RetrofitException) {
            when {
                // Checked first, so an error that is both session-expired and a network error gets
                // no handling here.
                exception.isSessionExpiredError() -> {
                    // Do nothing for session expired errors
                }
                exception.isNetworkError() -> {
                    handleNoInternetConnectionError()
                }
                else -> {
                    handleError(exception)
                }
            }
        } else {
            // Any exception that is not a RetrofitException reaches handleError with the default
            // null argument, so overrides must accept null.
            handleError()
        }
        // Runs for every exception, including the session-expired ones that get no other handling.
        logError(exception)
    }

    override fun handleError(exception: RetrofitException?) {
        // this method can be overridden by subclasses to handle specific types of errors
    }

    override fun handleNoInternetConnectionError() {
        // this method can be overridden by subclasses to handle no internet connection errors
    }

    override fun onSessionExpired() {
        finish()
    }

    override fun showGenericErrorMessage(errorMessage: String?) {
        OptionsDialog.newInstance()
                .setTitle(getString(R.string.error_generic_title))
                .setMessage(if (errorMessage.isNullOrEmpty()) {
                    getString(R.string.error_generic_message)
                } else {
                    errorMessage
                })
                .configurePositiveButton(getString(android.R.string.ok))
                .show(supportFragmentManager)
    }

    override fun showGenericNetworkErrorMessage() {
        OptionsDialog.newInstance()
                .setTitle(getString(R.string.error_no_internet_title))
                .setMessage(getString(R.string.error_no_internet_message))
                .configurePositiveButton(getString(android.R.string.ok))
                .show(supportFragmentManager)
    }

    override fun changeLoadingVisibility(show: Boolean) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.newInstance()
        }

        // A dialog that was never shown counts as hidden. The when acts only when the requested
        // state differs from this value, so a matching request does nothing.
        val isShowing = loadingDialog?.isShowing ?: false

        when {
            show && !isShowing -> {
                loadingDialog?.show(supportFragmentManager)
            }
            !show && isShowing -> {
                loadingDialog?.dismiss()
            }
        }
    }

    override fun logError(exception: Throwable) {
        // this method can be overridden by subclasses to log specific errors
    }

    protected open fun setScreenName(): String = ""

    /**
     * Specify the presenter type to be used by the activity. This method will be called when the view is created.
     */
    abstract fun createPresenter(): P

    protected fun logEvent(
        eventName: String,
        category: Constants.Firebase.AnalyticsCategory,
        label: String? = null,
        value: String? = null
    ) {
        // Does nothing until onCreate has set firebaseAnalytics, and each event is tagged with the
        // current screenName.
        firebaseAnalytics?.logAnalyticsEvent(screenName, eventName, category, label, value)
    }
}
