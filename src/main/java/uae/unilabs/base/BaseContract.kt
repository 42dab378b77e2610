/*
 * Defines the view and presenter roles for the screens. BaseActivity implements View and binds one
 * Presenter to itself between attachView and detachView.
 */
package uae.unilabs.base

import uae.unilabs.data.remote.network.RetrofitException

interface BaseContract {

    interface View {
        fun onErrorReceived(exception: Throwable)
        fun handleError(exception: RetrofitException? = null)
        fun handleNoInternetConnectionError()
        fun onSessionExpired()
        fun showGenericErrorMessage(errorMessage: String? = null)
        fun showGenericNetworkErrorMessage()
        fun changeLoadingVisibility(show: Boolean)
        fun logError(exception: Throwable)
    }

    /**
     * V is contravariant, so a presenter typed for a broader view can serve a narrower one.
     */
    interface Presenter<in V : View> {
        fun attachView(view: V)
        fun detachView()
        fun handleSessionExpiredEvent()
    }
}
