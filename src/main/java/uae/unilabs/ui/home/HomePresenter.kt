/*
 * Drives the home screen. It listens on the event buses for reload, tab, session, custom exam
 * name, notification and settings events. When the user is logged in and verified, it loads their
 * upcoming exams and exam results. retrieveSpecialties starts the first load and caches
 * specialties, so that results can be labelled with specialty names. Every subscription goes into
 * the base presenter's disposables, and every view call is null-checked, so nothing is shown while
 * no view is attached.
 */
package uae.unilabs.ui.home

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.CustomExamEvent
import uae.unilabs.data.local.rx.events.NavigationEvent
import uae.unilabs.data.local.rx.events.NotificationsEvent
import uae.unilabs.data.local.rx.events.ReloadExamsEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.local.rx.events.SettingsEvent
import uae.unilabs.data.local.rx.events.TabSelectedEvent
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.utils.Constants

class HomePresenter(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository
) : BasePresenter<HomeContract.View>(), HomeContract.Presenter {

    /**
     * Stays empty until a specialties event with content arrives; until then every result's
     * specialtyName comes out blank.
     */
    private var examSpecialties: ArrayList<SpecialtyModel> = arrayListOf()

    /**
     * Subscribed in the constructor, so events are received from creation on. Each one is moved to
     * the main thread before it touches the view.
     */
    init {
        RxBus.listen(ReloadExamsEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleExamRequestedEvent() }
            .addTo(disposables)

        RxBus.listen(TabSelectedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleTabSelectedEvent(it) }
            .addTo(disposables)

        RxBus.listen(SessionEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleSessionEvent(it) }
            .addTo(disposables)

        RxBus.listen(CustomExamEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleCustomExamNameEvent(it) }
            .addTo(disposables)

        RxPersistentBus.observeNotifications()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleNotificationsEvent(it) }
            .addTo(disposables)

        RxPersistentBus.observeSettings()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleSettingsEvent(it) }
            .addTo(disposables)

        examSpecialties = arrayListOf()
    }

    override fun getUserInformation() {
        view?.onUserSessionChanged(sessionRepository.user)
    }

    /**
     * Every emission, and also an error, leads to loadHomeItems, so home items still load when no
     * specialties are available.
     */
    override fun retrieveSpecialties() {
        RxPersistentBus.observeSpecialties()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                    loadHomeItems()
                },
                onNext = { event ->
                    if (event.hasContent()) {
                        // Builds a new list instead of appending, so repeated emissions do not
                        // duplicate specialties.
                        examSpecialties = arrayListOf<SpecialtyModel>().apply {
                            addAll(event.content!!.specialties)
                        }
                    }
                    loadHomeItems()
                })
            .addTo(disposables)
    }

    override fun onNavigateActionClicked(navigation: Constants.Navigation) {
        RxBus.publish(NavigationEvent(navigation))
    }

    /**
     * Only a non-null user whose verified flag is true gives true; a missing user or a null flag
     * gives false.
     */
    override fun checkIfCanScheduleExam() {
        view?.onScheduleExamStatusRetrieved(
            sessionRepository.user?.verified == true
        )
    }

    private fun loadHomeItems() {
        // A logged-in but unverified user falls to the not-logged-in branch. Single.zip succeeds
        // only if both first-page requests of three succeed; if either fails, onError runs.
        if (sessionRepository.isUserLoggedIn && sessionRepository.user?.verified == true) {
            // first page, three items each
            Single.zip(
                userRepository.getUserExams(
                    1,
                    3
                ),
                userRepository.getUserExamResults(
                    1,
                    3
                )
            ) { exams, examResults ->
                Pair(exams, examResults)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        view?.run {
                            // Hides loading and shows content even on failure, so the screen does
                            // not stay on the spinner.
                            changeLoadingVisibility(false)
                            onErrorReceived(it)
                            showContent()
                        }
                    },
                    onSuccess = { result ->
                        val exams = result.first.filterNot { exam ->
                            exam.isExamCompleted
                        }
                        val results = result.second
                        val customNames = userRepository.customExamNames
                        results.forEach { examResult ->
                            examResult.specialtyName =
                                examSpecialties.firstOrNull { it.id == examResult.specialtyId }?.name.orEmpty()
                            // Names are matched by id; a result with no match gets a blank name.
                            // Completed exams were filtered out above, so if two of the three
                            // fetched exams are completed, only one is shown.
                            examResult.customName =
                                customNames.firstOrNull { it.id == examResult.id }?.name.orEmpty()
                        }
                        view?.apply {
                            // Items are handed to the view before the content state is switched
                            // on.
                            onHomeItemsLoaded(exams, results)
                            showInnerContent()
                            changeLoadingVisibility(false)
                            showContent()
                        }
                    })
                .addTo(disposables)
        } else {
            view?.apply {
                showNotLoggedInView()
                showContent()
            }
        }
    }

    private fun handleSessionEvent(event: SessionEvent) {
        view?.onUserSessionChanged(event.user)
        // Logging in shows loading and then reloads. Logging out switches straight to the
        // not-logged-in view without a reload.
        if (event.isLoggedIn) {
            view?.showLoading()
            loadHomeItems()
        } else {
            view?.showNotLoggedInView()
        }
    }

    private fun handleExamRequestedEvent() {
        loadHomeItems()
    }

    private fun handleNotificationsEvent(event: RxPersistentEvent<NotificationsEvent>) {
        if (event.hasContent()) {
            // A null unread count counts as zero, so the icon marks new notifications only when
            // the count is above zero.
            val unread = event.content!!.notifications.unread ?: 0
            view?.changeNotificationsIcon(unread > 0)
        }
    }


    private fun handleSettingsEvent(event: RxPersistentEvent<SettingsEvent>) {
    }

    private fun handleTabSelectedEvent(event: TabSelectedEvent) {
        // Selecting any other tab does nothing here.
        if (event.isHomeTab) {
            view?.scrollViewToTop()
        }
    }

    private fun handleCustomExamNameEvent(event: CustomExamEvent) {
        // Passes the renamed result straight to the view without reloading the list.
        view?.updateExamName(event.examResult)
    }

}
