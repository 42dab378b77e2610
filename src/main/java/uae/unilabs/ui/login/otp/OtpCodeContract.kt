/*
 * Declares the OTP screen's view callbacks for success, registration, PIN reset and SMS-read
 * codes, and the presenter calls that submit or re-request a code.
 */
package uae.unilabs.ui.login.otp

import uae.unilabs.base.BaseContract

interface OtpCodeContract {

    interface View : BaseContract.View {
        fun onOtpSuccessfullySent()
        fun goToRegisterScreen()
        fun onForgotPinRequestSuccessfullySent(email: String)
        fun onCodeRetrievedFromSms(code: String)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun sendOtpCode(phoneNumber: String, otpCode: String)
        fun requestOtpCode(phoneNumber: String)
    }
}
