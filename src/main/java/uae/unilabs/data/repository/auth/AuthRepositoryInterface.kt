/*
 * Lists the authentication operations as Rx streams. They are requesting and verifying an OTP,
 * register and login that return an access token, forgot-PIN requests, and PIN reset or token
 * refresh.
 */
package uae.unilabs.data.repository.auth

import io.reactivex.Completable
import io.reactivex.Single
import uae.unilabs.data.model.PinDefinedModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.model.network.AccessTokenModel
import uae.unilabs.data.model.network.EmailBody

interface AuthRepositoryInterface {
    fun requestOtpCode(phoneNumber: String): Completable
    fun sendOtpCode(phoneNumber: String, otpCode: String): Single<PinDefinedModel>
    fun registerUser(user: UserModel): Single<AccessTokenModel>
    fun loginUser(user: UserModel): Single<AccessTokenModel>
    /**
     * Callers may omit otpCode, and that null default sends the request to the logged-in
     * forgot-PIN endpoint.
     */
    fun sendForgotPinRequest(phoneNumber: String, otpCode: String? = null): Single<EmailBody>
    fun recoverPin(token: String, pin: String): Single<AccessTokenModel>
    fun refreshToken(token: String, pin: String): Single<AccessTokenModel>
}
