/*
 * Loads paged exam results for the results screen and pushes them to its view once specialty names
 * are known. retrieveSpecialties fills examSpecialties from the persistent bus and then loads the
 * first page. Until that list is non-empty, loadUserExamResults only updates the notifications
 * icon. Results are fetched only for a logged-in, verified user; other users get the not-logged-in
 * or not-verified view instead. Bus subscriptions made in init reload on session changes, scroll
 * to the top on tab selection, forward renamed exams to the view and update the notifications
 * icon.
 */
package uae.unilabs.ui.results

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.CustomExamEvent
import uae.unilabs.data.local.rx.events.NotificationsEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.local.rx.events.TabSelectedEvent
import uae.unilabs.data.model.CustomExamModel
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository

class ResultsPresenter(private val sessionRepository: SessionRepository, private val userRepository: UserRepository) : BasePresenter<ResultsContract.View>(), ResultsContract.Presenter {

    companion object {
        private const val RESULTS_LIST_PAGE_SIZE = 100
    }

    private var pageNumber = 0
    private var examSpecialties = arrayListOf<SpecialtyModel>()

    init {
        RxBus.listen(SessionEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleSessionEvent() }
                .addTo(disposables)
        RxBus.listen(TabSelectedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleTabSelectedEvent(it) }
                .addTo(disposables)
        RxBus.listen(CustomExamEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleCustomExamNameEvent(it) }
                .addTo(disposables)
        RxPersistentBus.observeNotifications()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleNotificationsEvent(it) }
                .addTo(disposables)

        // This runs after the property initialisers above, so the first request uses page 1 rather
        // than 0.
        pageNumber = 1
        examSpecialties = arrayListOf()
    }

    override fun loadUserExamResults(nextPage: Boolean) {
        view?.changeNotificationsIconVisibility(sessionRepository.isUserLoggedIn)

        // Loading waits until retrieveSpecialties has filled examSpecialties, and that call then
        // starts the first load itself.
        if (examSpecialties.isEmpty()) return

        when {
            sessionRepository.isUserLoggedIn && sessionRepository.user?.verified == true -> {
                // A fresh load restarts at page 1. A next-page load keeps the page number left by
                // the last non-empty reply.
                if (!nextPage) pageNumber = 1
                userRepository.getUserExamResults(pageNumber, RESULTS_LIST_PAGE_SIZE)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onSuccess = {
                                    when {
                                        // Example: after a first page of 100 results, pageNumber
                                        // is 2, so the next-page request asks for page 2. An empty
                                        // reply is still passed to the view but leaves pageNumber
                                        // at 2.
                                        nextPage -> {
                                            if (it.isNotEmpty()) { updateResultValues(it, userRepository.getCustomExamNames()) }
                                            view?.onMoreExamResultsReceived(it)
                                        }
                                        // On a fresh load, non-empty results are delivered and the
                                        // list is shown; an empty reply shows the empty-list view.
                                        it.isNotEmpty() -> {
                                            updateResultValues(it, userRepository.getCustomExamNames())
                                            view?.onExamResultsReceived(it)
                                            view?.showResultsList()
                                        } else -> view?.showEmptyListView()
                                    }
                                    view?.showInnerContent()
                                    view?.showContent()
                                },
                                onError = { view?.run { onErrorReceived(it); showContent() } }
                        )
                        .addTo(disposables)
            }
            // The user is logged in but not verified.
            sessionRepository.isUserLoggedIn -> {
                pageNumber = 1
                view?.showContent()
                view?.showUserNotVerifiedView()
            }
            else -> {
                pageNumber = 1
                view?.showContent()
                view?.showUserNotLoggedInView()
            }
        }
    }

    override fun retrieveSpecialties() {
        RxPersistentBus.observeSpecialties()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            if (it.hasContent()) {
                                // Copies the specialties, then loads from page 1.
                                examSpecialties = it.content!!.specialties.toCollection(arrayListOf())
                                loadUserExamResults(false)
                            } else {
                                // Missing content is reported with its attached throwable, or with
                                // a plain Throwable when none is attached.
                                view?.run { onErrorReceived(it.throwable ?: Throwable()); showContent() }
                            }
                        },
                        onError = { view?.logError(it) }
                )
                .addTo(disposables)
    }

    /**
     * Mutates each result in place, and an unmatched specialtyId or id leaves an empty name. It
     * also advances pageNumber by one per call, so it is called only for non-empty pages.
     */
    internal fun updateResultValues(results: List<ExamResultModel>, customExamNames: List<CustomExamModel>) {
        results.forEach { result ->
            result.specialtyName = examSpecialties.firstOrNull { it.id == result.specialtyId }?.name.orEmpty()
            result.customName = customExamNames.firstOrNull { it.id == result.id}?.name.orEmpty()
        }
        pageNumber++
    }

    private fun handleSessionEvent() {
        // Shows loading, then reloads from page 1 for the new session state.
        view?.changeLoadingVisibility(true)
        loadUserExamResults(false)
    }

    private fun handleNotificationsEvent(event: RxPersistentEvent<NotificationsEvent>) {
        if (event.hasContent().not()) return

        // A null unread count is treated as zero, so the icon is set with false.
        val unreadNotifications = event.content!!.notifications.unread ?: 0
        view?.changeNotificationsIcon(unreadNotifications > 0)
    }

    private fun handleTabSelectedEvent(event: TabSelectedEvent) {
        if (event.isResultsTab) {
            view?.scrollViewToTop()
        }
    }

    private fun handleCustomExamNameEvent(event: CustomExamEvent) {
        view?.updateExamName(event.examResult)
    }
}
