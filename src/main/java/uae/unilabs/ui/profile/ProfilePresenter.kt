/*
 * Drives the profile screen. It reads the logged-in user from the session repository and per-user
 * settings from the user repository, then pushes the results to the view. Avatar, consent and
 * feedback writes run as Rx streams on the IO scheduler and report back on the main thread. Every
 * subscription goes into the shared disposables. Event-bus listeners registered at construction
 * reload the profile on session events, forward favorite-unit changes and scroll to top when the
 * profile tab is selected. With no session user, the screen falls back to guest mode.
 */
package uae.unilabs.ui.profile

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.FavoriteUnitEvent
import uae.unilabs.data.local.rx.events.ProfilePhotoChangedEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.local.rx.events.TabSelectedEvent
import uae.unilabs.data.local.rx.events.UserFeedbackEvent
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.utils.extension.encodeToBase64
import uae.unilabs.utils.extension.getBitmapOperation

class ProfilePresenter(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository
) : BasePresenter<ProfileContract.View>(), ProfileContract.Presenter {

    /**
     * The listeners are subscribed once per presenter instance, whether or not a view is attached.
     * Each handler goes through the nullable view, so an event that arrives without a view only
     * reaches the repositories.
     */
    init {
        RxBus.listen(SessionEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleSessionEvent() }
            .addTo(disposables)

        RxBus.listen(FavoriteUnitEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event -> handleFavoriteUnitEvent(event) }
            .addTo(disposables)

        RxBus.listen(TabSelectedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event -> handleTabSelectedEvent(event) }
            .addTo(disposables)
    }

    /**
     * Avatar decoding is started asynchronously before the synchronous user display, so the photo
     * callback arrives later on the main thread. The favorite unit is read directly from the user
     * repository, not from the bus.
     */
    override fun loadUserInformation() {
        val user = sessionRepository.user

        if (user != null) {
            convertAvatarToImage(user.avatar)
            view?.displayUserInformation(user, userRepository.isBiometricAuthEnabledOnApp)

            view?.onFavoriteUnitRetrieved(userRepository.getFavoriteUnit())
        } else {
            view?.setDefaultPhoto(null)
            view?.displayGuestMode()
        }
    }

    override fun updateProfilePicture(defaultImage: Drawable?, image: Bitmap) {
        view?.changeLoadingVisibility(true)
        // Wrapping the bitmap in a Single lets subscribeOn below move both the Base64 encoding and
        // the remote update onto the IO thread.
        Single.just(image)
            .flatMapCompletable {
                // A failed encoding stores an empty avatar instead of aborting the upload.
                val encodedImage = it.encodeToBase64() ?: ""
                val user = sessionRepository.user
                // Without a session user no source is returned, which ends in onError
                if (user != null) {
                    user.avatar = encodedImage
                    userRepository.updateUser(user)
                        .doOnComplete {
                            sessionRepository.updateUser(user)
                        }
                } else {
                    null
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                    view?.changeLoadingVisibility(false)
                    view?.onErrorUpdatingProfilePicture()
                    view?.setDefaultPhoto(defaultImage)
                },
                onComplete = {
                    RxBus.publish(ProfilePhotoChangedEvent())
                    view?.changeLoadingVisibility(false)
                    view?.onProfilePictureSuccessfullyUpdated()
                }
            ).addTo(disposables)
    }

    /**
     * Both agreement setters change the session user and hand it to updateAgreements. With no
     * session user, nothing happens and no loading indicator is shown.
     */
    override fun updateUserDoctorPortalAgreementStatus(enable: Boolean) {
        sessionRepository.user?.apply {
            changeDoctorPortalAgreement(enable)
            updateAgreements(this)
        }
    }

    override fun updateUserMarketingAgreementStatus(enable: Boolean) {
        sessionRepository.user?.apply {
            changeMarketingAgreement(enable)
            updateAgreements(this)
        }
    }

    override fun updateDevUnlockStatus(isEnabled: Boolean) {
        userRepository.devUnlockEnabled = isEnabled
    }

    override fun logout() {
        sessionRepository.deleteSession()
    }

    /**
     * Only enabling sets the app-level biometric flag. Passing false changes the main-method
     * setting but leaves that flag as it was.
     */
    override fun updateBiometricAuthStatus(isEnabled: Boolean) {
        userRepository.setBiometricAuthAsMainMethod(isEnabled)
        if (isEnabled) {
            userRepository.isBiometricAuthEnabledOnApp = true
        }
    }

    override fun sendUserFeedback(rating: String, comment: String) {
        userRepository.sendUserFeedback(rating, comment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                    view?.onErrorSendingFeedback()
                },
                onComplete = {
                    RxBus.publish(UserFeedbackEvent())
                    view?.onFeedbackSuccessfullySent()
                }
            ).addTo((disposables))
    }

    /**
     * Only the agreements are sent to the repository. On success, the whole user is saved to the
     * session and shown. On error, the view is redrawn from whatever the session repository
     * currently returns.
     */
    private fun updateAgreements(user: UserModel) {
        view?.changeLoadingVisibility(true)
        userRepository.updateUserAgreements(user.agreements)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                    view?.changeLoadingVisibility(false)
                    view?.onUserAgreementsUpdated(sessionRepository.user)
                    view?.onErrorUpdatingConsents()
                },
                onComplete = {
                    sessionRepository.updateUser(user)
                    view?.changeLoadingVisibility(false)
                    view?.onUserAgreementsUpdated(user)
                    view?.onConsentsSuccessfullyUpdated()
                }
            ).addTo(disposables)
    }

    /**
     * An error and any non-Bitmap result both fall back to the default photo, passing null rather
     * than a caller-supplied drawable.
     */
    private fun convertAvatarToImage(image: String) {
        image.getBitmapOperation()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.setDefaultPhoto(null)
                    view?.logError(it)
                },
                onSuccess = {
                    if (it is Bitmap) {
                        view?.onPhotoSuccessfullyConverted(it)
                    } else {
                        view?.setDefaultPhoto(null)
                    }
                }
            )
            .addTo(disposables)
    }

    /**
     * Preferences are cleared first, so that when a different user has signed in,
     * loadUserInformation reads the biometric flag and favorite unit after the clear.
     */
    private fun handleSessionEvent() {
        if (sessionRepository.hasUserChangedSinceLogout()) {
            userRepository.clearUserPreferences()
        }
        loadUserInformation()
    }

    private fun handleFavoriteUnitEvent(event: FavoriteUnitEvent) {
        view?.onFavoriteUnitRetrieved(event.unit)
    }

    private fun handleTabSelectedEvent(event: TabSelectedEvent) {
        if (event.isProfileTab()) {
            view?.scrollViewToTop()
        }
    }
}
