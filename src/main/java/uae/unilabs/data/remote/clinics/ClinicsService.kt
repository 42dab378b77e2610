/*
 * Declares Retrofit endpoints for units, exam types, specialties and exam scheduling. Lookups
 * return Singles of models, while scheduling and cancelling return Completables with no response
 * body.
 */
package uae.unilabs.data.remote.clinics

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamTypeModel
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.model.UnitModel

interface ClinicsService {

    /**
     * Shares the "units" path with getUnits and adds an "id" query parameter; encoded = false lets
     * Retrofit URL-encode the value.
     */
    @GET("units")
    fun getUnit(@Query(encoded = false, value = "id") id: Int): Single<UnitModel>

    @GET("units")
    fun getUnits(): Single<List<UnitModel>>

    @POST("schedules")
    fun requestExam(@Body exam: ExamBody): Completable

    @GET("exams")
    fun getExamTypes(@Query("unitId") unitId: Int): Single<List<ExamTypeModel>>

    @GET("specialty")
    fun getSpecialties(): Single<List<SpecialtyModel>>

    /**
     * The QR code travels as the "code" query parameter, not in the body.
     */
    @HTTP(method = "DELETE", path = "schedules", hasBody = true)
    fun cancelExam(@Query("code") qrCode: String): Completable

}
