/*
 * Runs the OTP code screen: it asks the repository to send a code, checks the code the user enters
 * and passes on codes that arrive over the RxBus. Each repository call runs on the io scheduler
 * and reports on the Android main thread, and its subscription is added to the inherited
 * disposables. A checked code ends in success when a PIN is already defined, a forgot-PIN request
 * when none is, or the register screen when the server reports a missing user.
 */
package uae.unilabs.ui.login.otp

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.OtpCodeEvent
import uae.unilabs.data.model.PinDefinedModel
import uae.unilabs.data.model.network.EmailBody
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.data.repository.auth.AuthRepository

class OtpCodePresenter(
    private val authRepository: AuthRepository
) : BasePresenter<OtpCodeContract.View>(), OtpCodeContract.Presenter {

    /**
     * Listening starts in the constructor, so codes posted to the bus are forwarded from the
     * moment the presenter exists; with no view attached, the safe call drops the code.
     */
    init {
        RxBus.listen(OtpCodeEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::handleOtpCodeEvent)
            .addTo(disposables)
    }

    /**
     * Only failures reach the view; a successful send gives no callback.
     */
    override fun requestOtpCode(phoneNumber: String) {
        authRepository.requestOtpCode(phoneNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.onErrorReceived(it)
                }
            )
            .addTo(disposables)
    }

    override fun sendOtpCode(phoneNumber: String, otpCode: String) {
        view?.changeLoadingVisibility(true)
        // The loading indicator shown above stays on through a chained forgot-PIN request and is
        // hidden only by that request's handlers.
        authRepository.sendOtpCode(phoneNumber, otpCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.changeLoadingVisibility(false)
                    val e = it as? RetrofitException
                    if (e?.isUserNotFoundError() == true) {
                        // A missing user is detected only when the error is a RetrofitException;
                        // any other error goes to the generic error callback.
                        view?.goToRegisterScreen()
                    } else {
                        view?.onErrorReceived(it)
                    }
                },
                onSuccess = { model: PinDefinedModel ->
                    if (model.pinDefined) {
                        view?.changeLoadingVisibility(false)
                        view?.onOtpSuccessfullySent()
                    } else {
                        // No PIN is defined yet, so the same number and code start the forgot-PIN
                        // flow instead of reporting success.
                        sendForgotPinRequest(phoneNumber, otpCode)
                    }
                }
            )
            .addTo(disposables)
    }

    /**
     * Both outcomes hide the loading indicator, and success hands the email from the response to
     * the view.
     */
    private fun sendForgotPinRequest(phoneNumber: String, otpCode: String) {
        authRepository.sendForgotPinRequest(phoneNumber, otpCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.changeLoadingVisibility(false)
                    view?.onErrorReceived(it)
                },
                onSuccess = { body: EmailBody ->
                    view?.changeLoadingVisibility(false)
                    view?.onForgotPinRequestSuccessfullySent(body.email)
                }
            )
            .addTo(disposables)
    }

    private fun handleOtpCodeEvent(event: OtpCodeEvent) {
        view?.onCodeRetrievedFromSms(event.code)
    }
}
