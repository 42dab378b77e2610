/*
 * Wraps the auth service so callers pass plain strings and models. Each method packs its arguments
 * into the matching request body and returns the service's Rx stream unchanged, adding no caching,
 * retries or threading.
 */
package uae.unilabs.data.repository.auth

import io.reactivex.Completable
import io.reactivex.Single
import uae.unilabs.data.model.PinDefinedModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.model.network.AccessTokenModel
import uae.unilabs.data.model.network.ForgotPinRequestBody
import uae.unilabs.data.model.network.OtpCodeBody
import uae.unilabs.data.model.network.PhoneBody
import uae.unilabs.data.model.network.ResetPinBody
import uae.unilabs.data.remote.auth.AuthService

class AuthRepository(
    private val authService: AuthService
) : AuthRepositoryInterface {
    override fun requestOtpCode(phoneNumber: String): Completable =
        authService.requestOtpCode(PhoneBody(phoneNumber))

    override fun sendOtpCode(phoneNumber: String, otpCode: String): Single<PinDefinedModel> =
        authService.sendOtpCode(OtpCodeBody(phoneNumber, otpCode))

    override fun registerUser(user: UserModel): Single<AccessTokenModel> =
        authService.registerUser(user)

    override fun loginUser(user: UserModel): Single<AccessTokenModel> =
        authService.loginUser(user)

    /**
     * A non-null otpCode selects the endpoint that takes both phone and code. A null otpCode falls
     * through the elvis to the logged-in variant, whose body carries only the phone number.
     */
    override fun sendForgotPinRequest(phoneNumber: String, otpCode: String?) =
        otpCode?.let {
            authService.sendForgotPinRequest(ForgotPinRequestBody(phoneNumber, it))
        } ?: authService.sendForgotPinRequestLoggedIn(ForgotPinRequestBody(phoneNumber))

    /**
     * recoverPin and refreshToken build the same ResetPinBody from token and pin but call
     * different service endpoints.
     */
    override fun recoverPin(token: String, pin: String): Single<AccessTokenModel> =
        authService.recoverPin(ResetPinBody(token, pin))

    override fun refreshToken(token: String, pin: String): Single<AccessTokenModel> =
        authService.refreshToken(ResetPinBody(token, pin))
}
