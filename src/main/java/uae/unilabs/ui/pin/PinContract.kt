/*
 * Pairs the PIN screen's presenter requests (register, login, PIN recovery, token refresh,
 * biometric settings) with view callbacks reporting each outcome, such as a user, a registration
 * error, a recovery email or a decoded avatar bitmap.
 */
package uae.unilabs.ui.pin

import android.graphics.Bitmap
import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.UserModel

interface PinContract {

    interface View : BaseContract.View {
        fun onUserInfoRetrieved(loggedUser: UserModel?)
        fun onUserSuccessfullyRegistered()
        fun onUserSuccessfullyLoggedIn()
        fun onErrorRegistering()
        fun onRecoveryEmailSuccessfullyRequested(email: String)
        /**
         * isMainMethod carries the stored main-method flag and is sent only when biometrics is
         * enabled on the app.
         */
        fun onBiometricAuthEnabled(isMainMethod: Boolean)
        fun onBiometricAuthNotEnabled()
        fun onPhotoSuccessfullyConverted(image: Bitmap)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun getUserInfo()
        fun registerUser(user: UserModel)
        fun loginUser(user: UserModel)
        fun recoverPin(token: String, user: UserModel)
        fun refreshToken(token: String, user: UserModel)
        fun requestPinRecoveryEmail(phone: String, otpCode: String?)
        fun checkIfBiometricAuthIsEnabled()
        fun changeBiometricAuthOnApp(isEnabled: Boolean)
        fun resetBiometricAuthValues()
    }
}
