package uae.unilabs.ui.notifications

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.NotificationsEvent
import uae.unilabs.data.local.rx.events.RefreshNotificationsEvent
import uae.unilabs.data.model.NotificationModel
import uae.unilabs.data.repository.contents.ContentsRepository

class NotificationsPresenter(
    private val contentsRepository: ContentsRepository) : BasePresenter<NotificationsContract.View>(), NotificationsContract.Presenter {

    init {
        RxPersistentBus.observeNotifications().observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::handleNotificationsEvent).addTo(disposables)
    }

    private var updatedStatus = false

    override fun getNotifications() {
        RxBus.publish(RefreshNotificationsEvent())
    }

    private fun changeNotificationStatus(notifications: List<NotificationModel>) {
        val unreadNotifications = notifications.filter { it.isUnread }
        if (unreadNotifications.isNotEmpty()) {
            contentsRepository.markAllNotificationsAsRead()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    view?.logError(it)
                }, onComplete = {
                    updatedStatus = true
                    RxBus.publish(RefreshNotificationsEvent())
                }).addTo(disposables)
        }
    }

    private fun handleNotificationsEvent(event: RxPersistentEvent<NotificationsEvent>) {
        when {
            event.hasContent() -> {
                event.content!!.let { eventExtracted ->
                    val notificationsResponse = eventExtracted.notifications
                    val notifications = notificationsResponse.notificationList
                    if (notifications.isNullOrEmpty()) {
                        view?.showEmptyView()
                    } else if (updatedStatus) {
                        // Ignores the refresh triggered after marking the notifications as read
                        updatedStatus = false
                        return
                    } else {
                        changeNotificationStatus(notifications)
                        view?.onNotificationsRetrieved(notificationsResponse)
                        view?.showInnerContent()
                    }
                }
                view?.showContent()
            }
            event.isError() -> view?.onErrorReceived(event.throwable ?: Throwable())
        }
    }
}
