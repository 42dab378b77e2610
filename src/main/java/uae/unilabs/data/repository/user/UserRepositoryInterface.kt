package uae.unilabs.data.repository.user

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import uae.unilabs.data.model.AgreementModel
import uae.unilabs.data.model.AgreementsModel
import uae.unilabs.data.model.CustomExamModel
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.ImagesReportModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.model.UserModel

/**
 * This interface defines which data structure
 * and functionalities user repository has
 */
interface UserRepositoryInterface {

    /**
     * Gets :
     * - User exam results
     *
     * @param page: The page number
     * @param pageSize: The items per page
     * @return list of exam results
     */
    fun getUserExamResults(
        page: Int,
        pageSize: Int
    ): Single<List<ExamResultModel>>

    /**
     * Gets :
     * - User exam result information
     *
     * @param id: The id of the exam
     * @return file content
     */
    fun getResult(id: String): Single<ResponseBody>

    /**
     * Gets :
     * - Images details
     *
     * @param studyId: The study id
     * @return exam images
     */
    fun getImagesReport(studyId: Int): Single<ImagesReportModel>

    /**
     * Gets :
     * - User exams list
     *
     * @param page: The page number
     * @param pageSize: The items per page
     * @return list of exams
     */
    fun getUserExams(
        page: Int,
        pageSize: Int
    ): Single<List<ExamBody>>

    /**
     * Posts :
     * - User information update
     *
     * @param user: The user information object
     */
    fun updateUser(user: UserModel): Completable

    /**
     * Gets :
     * - User information
     *
     * @return user information
     */
    fun getUserProfile(): Single<UserModel>

    /**
     * Gets :
     * - User agreements
     *
     * @return agreements list
     */
    fun getUserAgreements(): Single<List<AgreementModel>>

    /**
     * Post :
     * - User agreements
     *
     * @param agreements: The agreements object
     */
    fun updateUserAgreements(agreements: AgreementsModel): Completable

    /**
     * Post :
     * - User feedback
     *
     * @param rating: The rating value
     * @param comment: The comment
     */
    fun sendUserFeedback(
        rating: String,
        comment: String
    ): Completable

    /**
     * Gets :
     * - If location permission was asked
     *
     * @return true if asked at least one time, false otherwise
     */
    fun wasLocationPermissionAsked(): Boolean

    /**
     * Post :
     * - If location permission was asked
     */
    fun setLocationPermissionAsked()

    /**
     * Gets :
     * - If on boarding was displayed
     *
     * @return true if was displayed, false otherwise
     */
    fun wasOnBoardDisplayed(): Boolean

    /**
     * Post :
     * - If on boarding was displayed
     */
    fun setOnBoardDisplayed()

    /**
     * Get :
     * - If biometrics was enabled on app
     *
     * @return true if biometrics was enabled, false otherwise
     */
    fun isBiometricAuthEnabledOnApp(): Boolean

    /**
     * Post :
     * - If biometrics was enabled on app
     *
     * @param enabled: boolean
     */
    fun setBiometricAuthEnabledOnApp(enabled: Boolean)

    /**
     * Get :
     * - If biometrics is used as first opt method on app
     *
     * @return true if biometrics is used as first opt method, false otherwise
     */
    fun isBiometricAuthMainMethod(): Boolean

    /**
     * Post :
     * - If biometrics is used as first opt method on app
     *
     * @param mainMethod: boolean
     */
    fun setBiometricAuthAsMainMethod(mainMethod: Boolean)

    /**
     * Get :
     * - The favorite unit
     *
     * @return unit
     */
    fun getFavoriteUnit(): UnitModel?

    /**
     * Post :
     * - The favorite unit
     *
     * @param unit: unit
     */
    fun setFavoriteUnit(unit: UnitModel?)

    /**
     * Get custom exam names from preferences
     *
     * @return list of custom exam names
     */
    fun getCustomExamNames(): List<CustomExamModel>

    /**
     * Add an exam with its custom name to preferences
     *
     * @param examResult
     */
    fun addCustomExam(examResult: ExamResultModel)

    /**
     * Check if feedback alert should be shown
     *
     * @return true if alert should be shown
     */
    fun shouldShowFeedback(): Boolean

    /**
     * Update app session count
     */
    fun updateSessionCount()

    /**
     * Dismiss feedback forever
     */
    fun dismissFeedbackForever()

    /**
     * Gets :
     * - Developer unlock state
     *
     * @return true if developer unlock is enabled
     */
    fun isDevUnlockEnabled(): Boolean

    /**
     * Posts :
     * - Developer unlock state
     *
     * @param enabled: Whether developer unlock should be enabled
     */
    fun setDevUnlockEnabled(enabled: Boolean)

    /**
     * Clears user data
     */
    fun clearUserPreferences()
}
