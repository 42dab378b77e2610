/*
 * Defines the login screen's contract: the view receives OTP-request success, the country list and
 * new-session callbacks, and the presenter requests OTP codes.
 */
package uae.unilabs.ui.login

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.CountryModel

interface LoginContract {
    interface View : BaseContract.View {
        fun onCodeSuccessfullyRequested()
        fun onCountriesRetrieved(listOfCountries: List<CountryModel>)
        fun onNewSession()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun requestOtpCode(phoneNumber: String)
    }
}
