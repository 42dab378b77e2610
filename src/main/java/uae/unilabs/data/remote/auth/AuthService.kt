/*
 * Declares the Retrofit endpoints for sign-in, sign-up, PIN recovery, token refresh and OTP
 * exchange. Retrofit implements each one at runtime as an RxJava Single or Completable, and no
 * request is sent until that stream is subscribed.
 */
package uae.unilabs.data.remote.auth

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import uae.unilabs.data.model.PinDefinedModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.model.network.AccessTokenModel
import uae.unilabs.data.model.network.EmailBody
import uae.unilabs.data.model.network.ForgotPinRequestBody
import uae.unilabs.data.model.network.OtpCodeBody
import uae.unilabs.data.model.network.PhoneBody
import uae.unilabs.data.model.network.ResetPinBody

interface AuthService {

    @POST("auth/signin")
    fun loginUser(@Body user: UserModel): Single<AccessTokenModel>

    @POST("auth/recovery")
    fun recoverPin(@Body body: ResetPinBody): Single<AccessTokenModel>

    /**
     * Refresh takes the same ResetPinBody type as recovery, so both calls share one request model.
     */
    @POST("auth/refresh")
    fun refreshToken(@Body body: ResetPinBody): Single<AccessTokenModel>

    @POST("auth/signup")
    fun registerUser(@Body user: UserModel): Single<AccessTokenModel>

    @POST("auth/forgot")
    fun sendForgotPinRequest(@Body body: ForgotPinRequestBody): Single<EmailBody>

    /**
     * Same body and response types as sendForgotPinRequest; only the path differs.
     */
    @POST("auth/disremembered")
    fun sendForgotPinRequestLoggedIn(@Body body: ForgotPinRequestBody): Single<EmailBody>

    @POST("otp")
    fun requestOtpCode(@Body phone: PhoneBody): Completable

    /**
     * Posts to the same "otp" path as requestOtpCode; only the body type and the expected response
     * differ.
     */
    @POST("otp")
    fun sendOtpCode(@Body otpCode: OtpCodeBody): Single<PinDefinedModel>

}
