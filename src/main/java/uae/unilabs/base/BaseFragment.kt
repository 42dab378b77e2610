/*
 * Base fragment that pairs each view with a presenter, handles errors through hooks that
 * subclasses can override, shows the loading and error dialogs, and logs analytics events tagged
 * with the screen name. onCreate creates the presenter, and onViewCreated attaches this fragment
 * to it. onDestroyView detaches the presenter and drops it, so a view made again attaches to a
 * fresh one. Errors enter through onErrorReceived, which picks one hook by type and then always
 * calls logError.
 */
package uae.unilabs.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import uae.unilabs.R
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.logAnalyticsEvent
import uae.unilabs.views.dialog.LoadingDialog
import uae.unilabs.views.dialog.OptionsDialog

abstract class BaseFragment<in V : BaseContract.View, P : BaseContract.Presenter<V>> :
        Fragment(), BaseContract.View {

    protected var presenter: P? = null
    protected var firebaseAnalytics: FirebaseAnalytics? = null
    private var loadingDialog: LoadingDialog? = null
    protected var screenName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the first presenter. onDestroyView nulls it, and onViewCreated rebuilds it on
        // later views.
        presenter = createPresenter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no context, firebaseAnalytics stays null and screenName stays empty, so logEvent
        // logs nothing.
        context?.let { context ->
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            screenName = setScreenName()
        }
        // A view made again from the back stack gets a new presenter, as detaching ended the last
        // one's subscriptions.
        if (presenter == null) presenter = createPresenter()
        // Subclasses must implement V. The cast is not checked at runtime because V is erased.
        presenter?.attachView(this as V)
    }

    /**
     * The presenter is detached before the view is torn down, so presenter callbacks arriving
     * later find a null view; detaching also ends its subscriptions, so it is dropped with the view.
     */
    override fun onDestroyView() {
        presenter?.detachView()
        presenter = null
        super.onDestroyView()
    }

    /**
     * Session-expired errors reach no hook here, but logError still runs for them, as for every
     * exception.
     */
    override fun onErrorReceived(exception: Throwable) {
        when (exception) {
            is RetrofitException -> {
                when {
                    // session expiry is handled through the presenter's event
                    exception.isSessionExpiredError() -> {}
                    exception.isNetworkError() -> handleNoInternetConnectionError()
                    else -> handleError(exception)
                }
            }
            else -> {
                // Non-Retrofit errors reach handleError as null, so overrides must accept null.
                handleError(null)
            }
        }
        logError(exception)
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
                .show(childFragmentManager)
    }

    override fun showGenericNetworkErrorMessage() {
        OptionsDialog.newInstance()
                .setTitle(getString(R.string.error_no_internet_title))
                .setMessage(getString(R.string.error_no_internet_message))
                .configurePositiveButton(getString(android.R.string.ok))
                .show(childFragmentManager)
    }

    override fun onSessionExpired() {
    }

    override fun handleError(exception: RetrofitException?) {
        // no-op if not handled
    }

    override fun handleNoInternetConnectionError() {
        // no-op if not handled
    }

    override fun logError(exception: Throwable) {
        // no-op if not handled
    }

    override fun changeLoadingVisibility(show: Boolean) {
        // One dialog is created lazily and reused for every later call.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.newInstance()
        }
        val isShowing = loadingDialog?.isShowing ?: false
        // The dialog is toggled only when its state differs, so calling with true twice shows it
        // once, and calling with false while hidden does nothing.
        if (show && !isShowing) {
            loadingDialog?.show(childFragmentManager)
        } else if (!show && isShowing) {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Read once in onViewCreated. Values returned later are not picked up until the next view is
     * created.
     */
    protected open fun setScreenName(): String {
        return ""
    }

    protected fun logEvent(eventName: String,
                           category: Constants.Firebase.AnalyticsCategory,
                           label: String? = null,
                           value: String? = null) {
        // Before onViewCreated, or with no context, this does nothing.
        firebaseAnalytics?.apply {
            logAnalyticsEvent(screenName, eventName, category, label, value)
        }
    }

    /**
     * Called again after every onDestroyView. A new presenter is needed because detaching cleared
     * the old one's subscriptions.
     */
    abstract fun createPresenter(): P
}
