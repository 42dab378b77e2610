/*
 * Presenter for the main screen. On construction it subscribes to bus events, registers the device
 * for push notifications and starts loading units, specialties, countries and settings, which it
 * republishes on RxPersistentBus. Whether a session user is logged in decides what else runs: the
 * profile, notifications and feedback checks, or just a tab photo refresh. Every subscription is
 * added to the inherited disposables and delivers on the main thread. Calls go through the
 * nullable view, so callbacks that arrive while no view is set are dropped. The lock screen flag
 * is the only mutable field: bus events write it and the unlock check reads it.
 */
package uae.unilabs.ui.main

import android.graphics.Bitmap

import com.pushwoosh.Pushwoosh
import com.pushwoosh.notification.PushwooshNotificationSettings
import com.pushwoosh.tags.Tags

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.events.CountriesEvent
import uae.unilabs.data.local.rx.events.ExamSpecialtiesEvent
import uae.unilabs.data.local.rx.events.LockScreenEvent
import uae.unilabs.data.local.rx.events.NavigationEvent
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.local.rx.events.NotificationsEvent
import uae.unilabs.data.local.rx.events.ProfilePhotoChangedEvent
import uae.unilabs.data.local.rx.events.RefreshNotificationsEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.local.rx.events.SettingsEvent
import uae.unilabs.data.local.rx.events.TabSelectedEvent
import uae.unilabs.data.local.rx.events.UnitsEvent
import uae.unilabs.data.local.rx.events.UserFeedbackEvent
import uae.unilabs.data.model.AgreementsModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.data.repository.contents.ContentsRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.utils.extension.getBitmapOperation

class MainPresenter(
    private val clinicsRepository: ClinicsRepository,
    private val contentsRepository: ContentsRepository,
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository
) : BasePresenter<MainContract.View>(), MainContract.Presenter {

    /**
     * Written only by LockScreenEvent and read by checkIfUnlockScreenShouldBeDisplayed, so a
     * second unlock screen is not shown over one that is already visible.
     */
    private var isLockScreenVisible = false

    companion object {
        /**
         * Milliseconds to wait before each retry of a failed load, so 1_500 means 1.5 seconds.
         */
        private const val RETRY_DELAY: Long = 1_500
        private const val PUSHWOOSH_TAG_LANGUAGE = "Language"
        private const val PUSHWOOSH_IDENTIFICATION = "DeviceIdentification"
        /**
         * Sent as the identification tag when there is no session user or the user's id is null.
         */
        private const val PUSHWOOSH_IDENTIFICATION_GUEST = "guest"
    }

    /**
     * Runs at construction, so the listeners and network loads start before any view may be
     * attached. Bus events are still published in that window, but view calls made then do
     * nothing.
     */
    init {
        // Each listener switches to the main thread so its handler can touch the view, and each is
        // added to disposables so it is released with the presenter's other subscriptions.
        RxBus.listen(SessionEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleSessionEvent()
            }
            .addTo(disposables)

        RxBus.listen(ProfilePhotoChangedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleProfilePhotoChangedEvent()
            }
            .addTo(disposables)

        RxBus.listen(NavigationEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleNavigationEvent(it)
            }.addTo(disposables)

        RxBus.listen(RefreshNotificationsEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleRefreshNotificationsEvent()
            }.addTo(disposables)

        RxBus.listen(NotificationMessageEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleNotificationMessageEvent(it)
            }.addTo(disposables)

        RxBus.listen(UserFeedbackEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleUserFeedbackEvent()
            }.addTo(disposables)

        RxBus.listen(LockScreenEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleLockScreenEvent(it)
            }.addTo(disposables)

        // Tags the device with the default locale's language code, for example "en".
        with(Pushwoosh.getInstance()) {
            registerForPushNotifications()
            setTags(Tags.stringTag(PUSHWOOSH_TAG_LANGUAGE, Locale.getDefault().language))
        }

        PushwooshNotificationSettings.setMultiNotificationMode(true)
        // At construction this tags whatever user is already in the session. handleSessionEvent
        // refreshes the tag after later session changes.
        updateUserIdentificationTag()

        // These three loaders run independently, so one that keeps failing does not delay the
        // others.
        loadUnilabsInformation()
        loadCountries()
        loadSettings()
    }

    override fun handleSessionExpiredEvent() {
        // The guard makes repeated expiry events harmless: once the session is deleted, further
        // events neither delete again nor call onSessionExpired.
        if (sessionRepository.session != null) {
            sessionRepository.deleteSession()
            view?.onSessionExpired()
        }
    }

    override fun checkIfAppIsOpenedForTheFirstTime() {
        // The flag must be read before it is stored. On a first launch wasOnBoardDisplayed is
        // false, so isFirstTime is true, and every later launch gets false. Swapping these two
        // lines would always report false.
        val isFirstTime = !userRepository.wasOnBoardDisplayed()
        userRepository.setOnBoardDisplayed()
        view?.showContent(isFirstTime)
    }

    override fun loadUserInformation() {
        // A guest gets only a tab photo refresh, which may pass a null user.
        if (sessionRepository.isUserLoggedIn()) {
            getUserProfile()
            getUserNotifications()
            checkIfFeedbackShouldBeShown()
        } else {
            updateProfilePicture()
        }
    }

    override fun checkIfUnlockScreenShouldBeDisplayed() {
        // The comparison with true treats a null background event, or a null ignore value, as not
        // ignored. The screen is shown only when the user is logged in, the event is not ignored
        // and no lock screen is already visible.
        if (sessionRepository.isUserLoggedIn() && RxBus.observeBackgroundEvents()
                .value?.ignore != true && !isLockScreenVisible
        ) {
            view?.showUnlockScreen(sessionRepository.user)
        }
    }

    override fun sendUserFeedback(rating: String, comment: String) {
        // Only a successful send dismisses the prompt for good. On failure the view is told and
        // feedback stays eligible.
        userRepository.sendUserFeedback(rating, comment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                    view?.onErrorSendingFeedback()
                },
                onComplete = {
                    view?.onFeedbackSuccessfullySent()
                    dismissFeedbackForever()
                }
            )
            .addTo(disposables)
    }

    override fun dismissFeedbackForever() {
        userRepository.dismissFeedbackForever()
    }

    override fun sendTabSelectedEvent(tab: Int) {
        RxBus.publish(TabSelectedEvent(tab))
    }

    override fun checkIfNotificationsListCanBeOpened() {
        view?.onNotificationsListPermissionRetrieved(sessionRepository.isUserLoggedIn())
    }

    override fun logout() {
        // Unlike handleSessionExpiredEvent, this deletes the session without any view callback.
        sessionRepository.deleteSession()
    }

    private fun getUserProfile() {
        // Single.just reads sessionRepository.user once, when this method runs. The fetched
        // profile gets code and pin copied from that session user so updateUser keeps them. If any
        // source fails, the zip fails as a whole: it is only logged, with no retry and no update.
        Single.zip(
            userRepository.getUserProfile(),
            userRepository.getUserAgreements(),
            Single.just(sessionRepository.user),
            Function3 { user: UserModel, userAgreements, currentSessionUser: UserModel ->
                user.code = currentSessionUser.code
                user.pin = currentSessionUser.pin
                user.agreements = AgreementsModel(userAgreements)

                user
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.logError(it) },
                onSuccess = { result ->
                    sessionRepository.updateUser(result)
                    updateProfilePicture()
                }
            )
            .addTo(disposables)
    }

    private fun updateUserIdentificationTag() {
        // The tag value is the user's id as a string, or the guest value when there is no id.
        Pushwoosh.getInstance().setTags(
            Tags.stringTag(PUSHWOOSH_IDENTIFICATION, sessionRepository.user?.id?.toString() ?: PUSHWOOSH_IDENTIFICATION_GUEST)
        )
    }

    private fun loadUnilabsInformation() {
        // Each failed attempt publishes a null UnitsEvent carrying the error, then retryWhen
        // resubscribes after RETRY_DELAY with no limit. For example, two failures followed by a
        // success publish two error events and then one UnitsEvent. Request failures are retried,
        // not passed to onError.
        clinicsRepository.getUnits()
            .doOnError {
                RxPersistentBus.sendUnitsEvent(null, it)
            }
            .retryWhen {
                it.flatMap {
                    Flowable.timer(RETRY_DELAY, TimeUnit.MILLISECONDS)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.logError(it) },
                onSuccess = { result ->
                    RxPersistentBus.sendUnitsEvent(UnitsEvent(result))
                }
            )
            .addTo(disposables)

        // Same retry pattern as units, run as a separate subscription, so specialties still load
        // if units keep failing.
        clinicsRepository.getSpecialties()
            .doOnError {
                RxPersistentBus.sendSpecialtiesEvent(null, it)
            }
            .retryWhen {
                it.flatMap {
                    Flowable.timer(RETRY_DELAY, TimeUnit.MILLISECONDS)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.logError(it) },
                onSuccess = { result ->
                    RxPersistentBus.sendSpecialtiesEvent(ExamSpecialtiesEvent(result))
                }
            )
            .addTo(disposables)
    }

    private fun loadCountries() {
        // Same publish-error-then-retry pattern, so countries listeners see every failure followed
        // by the eventual result.
        contentsRepository.getCountries()
            .doOnError {
                RxPersistentBus.sendCountriesEvent(null, it)
            }
            .retryWhen {
                it.flatMap {
                    Flowable.timer(RETRY_DELAY, TimeUnit.MILLISECONDS)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.logError(it) },
                onSuccess = { result ->
                    RxPersistentBus.sendCountriesEvent(CountriesEvent(result))
                }
            )
            .addTo(disposables)
    }

    private fun loadSettings() {
        // Same pattern for the remote settings, published through sendSettingsEvent.
        contentsRepository.getRemoteSettings()
            .doOnError {
                RxPersistentBus.sendSettingsEvent(null, it)
            }
            .retryWhen {
                it.flatMap {
                    Flowable.timer(RETRY_DELAY, TimeUnit.MILLISECONDS)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.logError(it) },
                onSuccess = { result ->
                    RxPersistentBus.sendSettingsEvent(SettingsEvent(result))
                }
            )
            .addTo(disposables)
    }

    private fun getUserNotifications() {
        // Unlike the other loaders, this also logs each failure to the view. A session-expired
        // error is therefore logged here and again in onError.
        contentsRepository.getNotifications()
            .doOnError {
                RxPersistentBus.sendNotificationsEvent(null, it)
                view?.logError(it)
            }
            .retryWhen {
                // A session-expired error is not retried after a delay: emitting null from the
                // handler stream errors it, so the Single ends in onError instead of polling
                // again. Any other error is retried every RETRY_DELAY ms with no upper bound.
                it.flatMap { throwable ->
                    if (throwable is RetrofitException && throwable.isSessionExpiredError()) {
                        Flowable.just(null)
                    } else {
                        Flowable.timer(RETRY_DELAY, TimeUnit.MILLISECONDS)
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.logError(it) },
                onSuccess = { result ->
                    RxPersistentBus.sendNotificationsEvent(NotificationsEvent(result))
                }
            )
            .addTo(disposables)
    }

    /**
     * After a session change, user data reloads and the push tag switches between the user id and
     * the guest value.
     */
    private fun handleSessionEvent() {
        loadUserInformation()
        updateUserIdentificationTag()
    }

    private fun handleProfilePhotoChangedEvent() {
        updateProfilePicture()
    }

    private fun handleNavigationEvent(event: NavigationEvent) {
        view?.onNavigationReceived(event.destination)
    }

    private fun handleRefreshNotificationsEvent() {
        getUserNotifications()
    }

    private fun handleNotificationMessageEvent(event: NotificationMessageEvent) {
        view?.onNotificationMessageReceived(event.notificationMessage)
    }

    private fun handleUserFeedbackEvent() {
        // Behaves like dismissFeedbackForever, so this event stops the feedback prompt
        // permanently.
        userRepository.dismissFeedbackForever()
    }

    private fun handleLockScreenEvent(event: LockScreenEvent) {
        isLockScreenVisible = event.showingLockScreen
    }

    private fun updateProfilePicture() {
        val isUserLoggedIn = sessionRepository.isUserLoggedIn()
        val currentUser = sessionRepository.user

        // An avatar string that is null or empty skips decoding and updates the tab at once with a
        // null bitmap. Otherwise the image is decoded asynchronously.
        if (currentUser != null && !currentUser.avatar.isNullOrEmpty()) {
            convertAvatarToImage(isUserLoggedIn, currentUser, currentUser.avatar)
        } else {
            view?.updateTabProfilePhoto(isUserLoggedIn, currentUser, null)
        }
    }

    private fun convertAvatarToImage(isUserLoggedIn: Boolean, user: UserModel, image: String) {
        // The result is cast with as?, so an emission that is not a Bitmap yields a null photo
        // instead of a crash. On error the tab is still updated, with no photo.
        image.getBitmapOperation().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view?.updateTabProfilePhoto(isUserLoggedIn, user, it as? Bitmap)
            }, {
                view?.logError(it)
                view?.updateTabProfilePhoto(isUserLoggedIn, user, null)
            })
            .addTo(disposables)
    }

    private fun checkIfFeedbackShouldBeShown() {
        // shouldShowFeedback is read before updateSessionCount runs, so the decision uses the
        // stored state from before this call.
        view?.onFeedbackStatusRetrieved(userRepository.shouldShowFeedback())
        userRepository.updateSessionCount()
    }
}
