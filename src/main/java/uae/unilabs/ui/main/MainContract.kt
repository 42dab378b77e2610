/*
 * Declares how the main screen and its presenter talk to each other. The presenter runs startup,
 * unlock and permission checks, and it handles feedback, tab selection, logout and user loading.
 * The view receives each result through a matching callback, including the navigation,
 * notification and profile photo updates.
 */
package uae.unilabs.ui.main

import android.graphics.Bitmap
import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.utils.Constants

interface MainContract {
    interface View : BaseContract.View {
        fun showContent(isAppFirstTimeOpened: Boolean)
        fun showUnlockScreen(user: UserModel?)
        fun onNavigationReceived(navigation: Constants.Navigation)
        fun onNotificationsListPermissionRetrieved(isUserLoggedIn: Boolean)
        fun onFeedbackSuccessfullySent()
        fun onErrorSendingFeedback()
        fun onFeedbackStatusRetrieved(show: Boolean)
        fun onNotificationMessageReceived(notification: NotificationMessageModel)
        /**
         * The session user is always passed, even when isUserLoggedIn is false; it is null when
         * there is none. The image may be null.
         */
        fun updateTabProfilePhoto(isUserLoggedIn: Boolean, user: UserModel?, image: Bitmap?)
    }

    /**
     * Each check method answers through its matching View callback rather than returning a value.
     */
    interface Presenter : BaseContract.Presenter<View> {
        fun checkIfUnlockScreenShouldBeDisplayed()
        fun checkIfAppIsOpenedForTheFirstTime()
        fun checkIfNotificationsListCanBeOpened()
        fun sendUserFeedback(rating: String, comment: String)
        fun dismissFeedbackForever()
        fun sendTabSelectedEvent(tab: Int)
        fun logout()
        fun loadUserInformation()
    }
}
