/*
 * Drives the login screen: it requests an OTP code for a phone number through the auth repository
 * on an IO thread and reports completion or error to the view on the main thread. From
 * construction it also relays logged-in session events and country lists from the buses to the
 * view. Every subscription goes into the shared disposables, and view calls are skipped while no
 * view is attached.
 */
package uae.unilabs.ui.login

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.CountriesEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.repository.auth.AuthRepository

class LoginPresenter(
    private val authRepository: AuthRepository
) : BasePresenter<LoginContract.View>(), LoginContract.Presenter {

    /**
     * Subscriptions begin at construction, so events that arrive before a view attaches reach no
     * view.
     */
    init {
        RxBus.listen(SessionEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleSessionEvent(it) }
            .addTo(disposables)

        RxPersistentBus.observeCountries()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleCountriesEvent(it) }
            .addTo(disposables)
    }

    override fun requestOtpCode(phoneNumber: String) {
        authRepository.requestOtpCode(phoneNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.onErrorReceived(it) },
                onComplete = { view?.onCodeSuccessfullyRequested() }
            )
            .addTo(disposables)
    }

    private fun handleSessionEvent(sessionEvent: SessionEvent) {
        // Session events with isLoggedIn false are ignored.
        if (sessionEvent.isLoggedIn) {
            view?.onNewSession()
        }
    }

    private fun handleCountriesEvent(countriesEvent: RxPersistentEvent<CountriesEvent>) {
        // If the content or its country list is null, the view gets an empty list instead.
        view?.onCountriesRetrieved(countriesEvent.content?.countries.orEmpty())
    }
}
