/*
 * Drives the exams screen: it waits for the specialties list, then loads the signed-in, verified
 * user's exams in pages of 100 and tells the view which state to show. The initializer subscribes
 * to reload, session, tab, notification and settings streams, each observed on the main thread and
 * added to the shared disposables. Specialties must arrive through retrieveSpecialties before
 * loadUserExams does any loading. pageNumber holds the next page to request from one call to the
 * next.
 */
package uae.unilabs.ui.exams

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.NotificationsEvent
import uae.unilabs.data.local.rx.events.ReloadExamsEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.local.rx.events.SettingsEvent
import uae.unilabs.data.local.rx.events.TabSelectedEvent
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository

class ExamsPresenter(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository
) : BasePresenter<ExamsContract.View>(), ExamsContract.Presenter {

    companion object {
        private const val EXAMS_LIST_PAGE_SIZE = 100
    }

    /******************
     *    presenter   *
     ******************/

    private var examSpecialties: List<SpecialtyModel>? = null

    /******************
     *   attributes   *
     ******************/

    internal var pageNumber: Int = 0

    /*******************************************************************
     *                      view lifecycle owner                       *
     *******************************************************************/

    init {
        // Each reload request reloads from the first page.
        RxBus.listen(ReloadExamsEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleExamRequestedEvent()
            }.addTo(disposables)

        RxBus.listen(SessionEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleSessionEvent()
            }.addTo(disposables)

        RxBus.listen(TabSelectedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleTabSelectedEvent(it)
            }.addTo(disposables)

        RxPersistentBus.observeNotifications()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleNotificationsEvent(it)
            }.addTo(disposables)

        RxPersistentBus.observeSettings()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleSettingsEvent(it)
            }.addTo(disposables)

        // Paging starts at 1; this value is restored whenever a first page is requested or the
        // user is not logged in or not verified.
        pageNumber = 1
    }

    /*******************************************************************
     *                      contract: presenter                        *
     *******************************************************************/

    override fun retrieveSpecialties() {
        // Whenever this stream emits content, the specialties are stored and the first page of
        // exams is loaded; an emission without content is reported as an error, using a bare
        // Throwable when none is attached.
        RxPersistentBus.observeSpecialties()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                },
                onNext = { event ->
                    if (event.hasContent()) {
                        examSpecialties = event.content!!.specialties
                        loadUserExams(false)
                    } else {
                        view?.onErrorReceived(event.throwable ?: Throwable())
                        view?.showContent()
                    }
                }).addTo(disposables)
    }

    override fun loadUserExams(nextPage: Boolean) {
        // The notification icon is shown or hidden by login state before the early return, so it
        // updates even while specialties are missing.
        view?.changeNotificationsIconVisibility(sessionRepository.isUserLoggedIn)

        // If the specialties are not yet loaded, do not load yet the exams
        if (examSpecialties == null) {
            // Calls made before specialties arrive are dropped, not queued; retrieveSpecialties
            // calls loadUserExams again once they are stored.
            return
        }

        if (sessionRepository.isUserLoggedIn) {
            // A null user counts as not verified.
            if (sessionRepository.user?.verified == true) {
                if (!nextPage) {
                    // A fresh load always restarts from page 1.
                    pageNumber = 1
                }
                userRepository.getUserExams(pageNumber, EXAMS_LIST_PAGE_SIZE)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            view?.onErrorReceived(it)
                            view?.showContent()
                        },
                        onSuccess = {
                            // Process differently if the data was requested to be part of a paginated list or not
                            if (nextPage) {
                                // The page advances only on a non-empty result, so an empty next
                                // page is requested again with the same number next time. For
                                // example, a first load of 100 exams moves pageNumber from 1 to 2,
                                // and the next nextPage call requests page 2.
                                if (it.isNotEmpty()) pageNumber++
                                view?.onMoreExamsReceived(it)
                            } else {
                                if (it.isNotEmpty()) {
                                    pageNumber++
                                    view?.onExamsReceived(it)
                                    view?.showExamsList()
                                } else {
                                    // An empty first page leaves pageNumber at 1 and shows the
                                    // empty view instead of the list.
                                    view?.showEmptyListView()
                                }
                            }
                            view?.showInnerContent()
                            view?.showContent()
                        }
                    ).addTo(disposables)
            } else {
                // Login and verification are checked on every call, so a user who loses either
                // state is sent back to page 1 with the matching view.
                pageNumber = 1
                view?.showContent()
                view?.showUserNotVerifiedView()
            }
        } else {
            pageNumber = 1
            view?.showContent()
            view?.showUserNotLoggedInView()
        }
    }

    /*******************************************************************
     *            handle events published to the event bus             *
     *******************************************************************/
    private fun handleExamRequestedEvent() {
        loadUserExams(false)
    }

    private fun handleSessionEvent() {
        // A session event shows the loading indicator and reloads from page 1, checking login and
        // verification again.
        view?.changeLoadingVisibility(true)
        loadUserExams(false)
    }

    private fun handleNotificationsEvent(notificationEvent: RxPersistentEvent<NotificationsEvent>) {
        if (notificationEvent.hasContent()) {
            // A missing unread count counts as zero, so the icon marks new notifications only when
            // unread is above zero.
            view?.changeNotificationsIcon((notificationEvent.content!!.notifications.unread ?: 0) > 0)
        }
    }

    private fun handleSettingsEvent(settingsEvent: RxPersistentEvent<SettingsEvent>) {

    }

    private fun handleTabSelectedEvent(event: TabSelectedEvent) {
        // Selecting the exams tab only scrolls to the top; it does not reload.
        if (event.isExamsTab) {
            view?.scrollViewToTop()
        }
    }
}
