/*
 * Registers a user and reacts to app-wide bus events. On construction it subscribes to
 * register-error and session events, so outcomes published elsewhere also reach this view. A
 * successful call saves the token and user as the session. It then publishes a SessionEvent, which
 * this same presenter receives and turns into onNewSession when the event reports a login.
 */
package uae.unilabs.ui.register

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.RegisterErrorEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.data.repository.auth.AuthRepository
import uae.unilabs.data.repository.session.SessionRepository

class RegisterPresenter(private val authRepository: AuthRepository,
                        internal val sessionRepository: SessionRepository)
                        : BasePresenter<RegisterContract.View>(), RegisterContract.Presenter {

    init {
        RxBus.listen(RegisterErrorEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleRegisterErrorEvent(it) }
                .addTo(disposables)

        RxBus.listen(SessionEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleSessionEvent(it) }
                .addTo(disposables)
    }

    override fun registerUser(user: UserModel) {
        authRepository.registerUser(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { error ->
                            if (error is RetrofitException && error.isServerError()) {
                                view?.onRegistrationError(user)
                            }

                            view?.onErrorReceived(error)
                        },
                        onSuccess = {
                            val session = SessionModel(it.token, user)
                            sessionRepository.saveSession(session)

                            RxBus.publish(SessionEvent(user))
                        }
                )
                .addTo(disposables)
    }

    /**
     * Mirrors the server-error path of registerUser for errors reported over the bus.
     */
    private fun handleRegisterErrorEvent(event: RegisterErrorEvent) {
        view?.onRegistrationError(event.user)
        view?.onErrorReceived(event.error)
    }

    private fun handleSessionEvent(event: SessionEvent) {
        // Session events that do not report a login are ignored.
        if (event.isLoggedIn) {
            view?.onNewSession()
        }
    }
}
