/*
 * Declares the Retrofit endpoints for the signed-in patient. They cover profile and agreement
 * reads and updates, paged lists of scheduled exams and reports, a report PDF, a study images
 * report and sending feedback. A Single call emits one parsed value or an error, and a Completable
 * call only signals completion or an error.
 */
package uae.unilabs.data.remote.user

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import uae.unilabs.data.model.AgreementModel
import uae.unilabs.data.model.AgreementsModel
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.ImagesReportModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.model.network.FeedbackBody

interface UserService {

    @GET("patient/profile")
    fun getUserProfile(): Single<UserModel>

    @PUT("patient/profile")
    fun updateUser(@Body user: UserModel): Completable

    @PUT("patient/agreements")
    fun updateUserAgreements(@Body agreements: AgreementsModel): Completable

    @GET("patient/agreements")
    fun getUserAgreements(): Single<List<AgreementModel>>

    /**
     * page and pageSize become query parameters, so page 2 with pageSize 20 requests
     * "schedules?page=2&pageSize=20".
     */
    @GET("schedules")
    fun getUserExams(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Single<List<ExamBody>>

    @GET("reports")
    fun getUserExamResults(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Single<List<ExamResultModel>>

    /**
     * The id query goes after the fixed pdf flag, giving "reports?pdf=true&id=...". The raw
     * ResponseBody comes back unparsed, so callers read the bytes themselves.
     */
    @GET("reports?pdf=true")
    fun getResult(
        @Query("id") id: String
    ): Single<ResponseBody>

    @GET("reports/study/{id}")
    fun getImagesReport(
        @Path("id") studyId: Int
    ): Single<ImagesReportModel>

    @POST("feedback")
    fun sendUserFeedback(@Body feedback: FeedbackBody): Completable
}
