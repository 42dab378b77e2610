/*
 * Runs the PIN screen's authentication calls on the IO scheduler and reports results to the view
 * on the main thread. Login, PIN recovery and token refresh save a session from the returned
 * token, then getUserProfile merges the server profile and agreements with the stored user before
 * announcing the login. Biometric flags are read and written synchronously through the user
 * repository. Every subscription is added to disposables, and RxBus SessionEvents broadcast the
 * session user.
 */
package uae.unilabs.ui.pin

import android.graphics.Bitmap
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.RegisterErrorEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.model.AgreementsModel
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.data.repository.auth.AuthRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.utils.extension.getBitmapOperation

/**
 * view may be null in any callback, so every view call is null-safe.
 */
class PinPresenter(
    private val authRepository: AuthRepository,
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository
) : BasePresenter<PinContract.View>(),
    PinContract.Presenter {

    /**
     * A successful registration saves the session with the user as given and skips the profile
     * fetch that the other auth calls perform.
     */
    override fun registerUser(user: UserModel) {
        view?.changeLoadingVisibility(true)
        authRepository
            .registerUser(user)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.changeLoadingVisibility(false)
                    if (it is RetrofitException && it.isServerError()) {
                        // Only server-side RetrofitExceptions are broadcast with the user and
                        // error; the screen just gets onErrorRegistering.
                        RxBus.publish(RegisterErrorEvent(user, it))
                        view?.onErrorRegistering()
                    } else {
                        // Any other failure, such as a network error, goes to the generic handler.
                        view?.onErrorReceived(it)
                    }
                },
                onSuccess = {
                    val session = SessionModel(it.token, user)
                    sessionRepository.saveSession(session)
                    view?.changeLoadingVisibility(false)
                    view?.onUserSuccessfullyRegistered()
                    RxBus.publish(SessionEvent(user))
                }
            )
            .addTo(disposables)
    }

    /**
     * On success the loading indicator stays visible until getUserProfile finishes; on failure it
     * is hidden here.
     */
    override fun loginUser(user: UserModel) {
        view?.changeLoadingVisibility(true)
        authRepository
            .loginUser(user)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.changeLoadingVisibility(false)
                    view?.onErrorReceived(it)
                },
                onSuccess = {
                    val session = SessionModel(it.token, user)
                    sessionRepository.saveSession(session)
                    getUserProfile()
                }
            )
            .addTo(disposables)
    }

    /**
     * A null pin is sent as an empty string; on success the new token becomes the session, so the
     * user ends up logged in.
     */
    override fun recoverPin(token: String, user: UserModel) {
        view?.changeLoadingVisibility(true)
        authRepository
            .recoverPin(token, user.pin ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.changeLoadingVisibility(false)
                    view?.onErrorReceived(it)
                },
                onSuccess = {
                    val session = SessionModel(it.token, user)
                    sessionRepository.saveSession(session)
                    getUserProfile()
                }
            )
            .addTo(disposables)
    }

    /**
     * Same flow as recoverPin against the refresh endpoint.
     */
    override fun refreshToken(token: String, user: UserModel) {
        view?.changeLoadingVisibility(true)
        authRepository
            .refreshToken(token, user.pin ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.changeLoadingVisibility(false)
                    view?.onErrorReceived(it)
                },
                onSuccess = {
                    val session = SessionModel(it.token, user)
                    sessionRepository.saveSession(session)
                    getUserProfile()
                }
            )
            .addTo(disposables)
    }

    /**
     * otpCode may be null and is passed through; on success the stored session is deleted after
     * the view receives the email address from the response.
     */
    override fun requestPinRecoveryEmail(phone: String, otpCode: String?) {
        view?.changeLoadingVisibility(true)

        authRepository
            .sendForgotPinRequest(phone, otpCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.changeLoadingVisibility(false)
                    view?.onErrorReceived(it)
                },
                onSuccess = {
                    view?.changeLoadingVisibility(false)
                    view?.onRecoveryEmailSuccessfullyRequested(it.email)
                    sessionRepository.deleteSession()
                }
            ).addTo(disposables)
    }
    /**
     * Both flags get the same value, so biometrics enabled here is always the main method.
     */
    override fun changeBiometricAuthOnApp(isEnabled: Boolean) {
        userRepository.setBiometricAuthAsMainMethod(isEnabled)
        userRepository.setBiometricAuthEnabledOnApp(isEnabled)
    }

    /**
     * Without biometrics enabled, the main-method flag is never read.
     */
    override fun checkIfBiometricAuthIsEnabled() {
        if (userRepository.isBiometricAuthEnabledOnApp()) {
            view?.onBiometricAuthEnabled(userRepository.isBiometricAuthMainMethod())
        } else {
            view?.onBiometricAuthNotEnabled()
        }
    }

    /**
     * The stored user, possibly null, is reported at once; the avatar bitmap arrives later through
     * onPhotoSuccessfullyConverted.
     */
    override fun getUserInfo() {
        val user = sessionRepository.getUser()
        view?.onUserInfoRetrieved(user)
        convertAvatarToImage(user?.avatar)
    }

    /**
     * Clears the same two flags as changeBiometricAuthOnApp(false).
     */
    override fun resetBiometricAuthValues() {
        userRepository.setBiometricAuthEnabledOnApp(false)
        userRepository.setBiometricAuthAsMainMethod(false)
    }

    /**
     * The zip succeeds only when all three Singles succeed. Single.just reads the session user
     * right away on the calling thread. A failure is only logged: login still completes and
     * SessionEvent carries the unchanged stored user.
     */
    private fun getUserProfile() {
        Single.zip(
            userRepository.getUserProfile(),
            userRepository.getUserAgreements(),
            Single.just(sessionRepository.getUser()),
            Function3 { user: UserModel, userAgreements, currentSessionUser: UserModel ->
                user.code = currentSessionUser.code
                // Code and pin come from the session user, so updateUser keeps these locally held
                // values rather than the profile response's.
                user.pin = currentSessionUser.pin
                val agreements = AgreementsModel(userAgreements)
                user.agreements = agreements
                user
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                    view?.changeLoadingVisibility(false)
                    view?.onUserSuccessfullyLoggedIn()
                    RxBus.publish(SessionEvent(sessionRepository.getUser()))
                },
                onSuccess = {
                    sessionRepository.updateUser(it)
                    view?.changeLoadingVisibility(false)
                    view?.onUserSuccessfullyLoggedIn()
                    RxBus.publish(SessionEvent(it))
                }
            )
            .addTo(disposables)
    }

    /**
     * Results that are not a Bitmap are ignored and errors are only logged, so the view never
     * hears of a missing avatar.
     */
    private fun convertAvatarToImage(image: String?) {
        image.getBitmapOperation()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.logError(it)
                },
                onSuccess = {
                    if (it is Bitmap) {
                        view?.onPhotoSuccessfullyConverted(it)
                    }
                })
            .addTo(disposables)
    }
}
