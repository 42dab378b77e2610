/*
 * Declares the notifications screen contract: the view receives data and content or empty states,
 * and the presenter exposes one load call.
 */
package uae.unilabs.ui.notifications

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.NotificationsModel

interface NotificationsContract {
    interface View : BaseContract.View {
        fun onNotificationsRetrieved(notifications: NotificationsModel)
        fun showInnerContent()
        fun showContent()
        fun showEmptyView()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun getNotifications()
    }
}
