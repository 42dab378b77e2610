/*
 * Implements UserRepositoryInterface by dividing calls between two sources. Network operations,
 * covering exam results, exams, result files, image reports, profile, agreements and feedback,
 * return the RxJava Single or Completable from UserService unchanged. Local flags and stored
 * choices are read and written synchronously through PreferencesManager. Its only logic of its own
 * is the null-id guard in addCustomExam, packing rating and comment into a FeedbackBody, and
 * clearUserPreferences, which resets part of the stored preferences. The trailing properties give
 * the same accessors a property syntax.
 */
package uae.unilabs.data.repository.user

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import uae.unilabs.data.local.user.PreferencesManager
import uae.unilabs.data.model.AgreementModel
import uae.unilabs.data.model.AgreementsModel
import uae.unilabs.data.model.CustomExamModel
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.ImagesReportModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.model.network.FeedbackBody
import uae.unilabs.data.remote.user.UserService

/**
 * User Repository implementation
 */
class UserRepository(
    private val userService: UserService,
    private val preferencesManager: PreferencesManager
) : UserRepositoryInterface {

    override fun getUserExamResults(page: Int, pageSize: Int): Single<List<ExamResultModel>> {
        return userService.getUserExamResults(page, pageSize)
    }

    override fun getResult(id: String): Single<ResponseBody> {
        return userService.getResult(id)
    }

    override fun getImagesReport(studyId: Int): Single<ImagesReportModel> {
        return userService.getImagesReport(studyId)
    }

    override fun getUserExams(page: Int, pageSize: Int): Single<List<ExamBody>> {
        return userService.getUserExams(page, pageSize)
    }

    override fun updateUser(user: UserModel): Completable {
        return userService.updateUser(user)
    }

    override fun getUserProfile(): Single<UserModel> {
        return userService.getUserProfile()
    }

    override fun getUserAgreements(): Single<List<AgreementModel>> {
        return userService.getUserAgreements()
    }

    override fun updateUserAgreements(agreements: AgreementsModel): Completable {
        return userService.updateUserAgreements(agreements)
    }

    override fun sendUserFeedback(rating: String, comment: String): Completable {
        // Both strings go into one FeedbackBody request object; neither is checked here, so an
        // empty rating or comment is sent as is.
        return userService.sendUserFeedback(FeedbackBody(rating, comment))
    }

    override fun wasLocationPermissionAsked(): Boolean {
        return preferencesManager.wasLocationPermissionAsked()
    }

    override fun setLocationPermissionAsked() {
        preferencesManager.setLocationPermissionAsked()
    }

    override fun wasOnBoardDisplayed(): Boolean {
        return preferencesManager.wasOnBoardDisplayed()
    }

    override fun setOnBoardDisplayed() {
        preferencesManager.setOnBoardDisplayed()
    }

    override fun isBiometricAuthEnabledOnApp(): Boolean {
        return preferencesManager.isBiometricAuthEnabledOnApp()
    }

    override fun setBiometricAuthEnabledOnApp(enabled: Boolean) {
        preferencesManager.setBiometricAuthEnabledOnApp(enabled)
    }

    override fun isBiometricAuthMainMethod(): Boolean {
        return preferencesManager.isBiometricAuthMainMethod()
    }

    override fun setBiometricAuthAsMainMethod(mainMethod: Boolean) {
        preferencesManager.setBiometricAuthAsMainMethod(mainMethod)
    }

    override fun getFavoriteUnit(): UnitModel? {
        return preferencesManager.getFavoriteUnit()
    }

    override fun setFavoriteUnit(unit: UnitModel?) {
        preferencesManager.setFavoriteUnit(unit)
    }

    override fun getCustomExamNames(): List<CustomExamModel> {
        return preferencesManager.getCustomExamNames()
    }

    override fun addCustomExam(examResult: ExamResultModel) {
        // A result without an id is dropped silently, because the preference call needs the id.
        // For example, id null with customName "Blood test" stores nothing. The check also lets
        // examResult.id be passed as non-null below.
        if (examResult.id == null) {
            return
        }
        preferencesManager.addCustomExam(examResult.id, examResult.customName)
    }

    override fun shouldShowFeedback(): Boolean {
        return preferencesManager.shouldShowFeedback()
    }

    override fun updateSessionCount() {
        preferencesManager.updateSessionCount()
    }

    override fun dismissFeedbackForever() {
        preferencesManager.dismissFeedbackForever()
    }

    override fun isDevUnlockEnabled(): Boolean {
        return preferencesManager.isDevUnlockEnabled()
    }

    override fun setDevUnlockEnabled(enabled: Boolean) {
        preferencesManager.setDevUnlockEnabled(enabled)
    }

    override fun clearUserPreferences() {
        // Only the biometric settings, the favorite unit and the custom exam names are reset. The
        // location-permission, onboarding, feedback, session-count and developer-unlock values
        // stay as they are. The first three resets go through this class's own setters, so they
        // make the same preference writes as direct calls.
        setBiometricAuthEnabledOnApp(false)
        setBiometricAuthAsMainMethod(false)
        setFavoriteUnit(null)
        preferencesManager.clearCustomExamNames()
    }

    /**
     * Property forms of the biometric, custom exam name and developer unlock accessors, which
     * callers use as well.
     */
    var isBiometricAuthEnabledOnApp: Boolean
        /**
         * Without these JvmNames the getter and setter would compile to
         * isBiometricAuthEnabledOnApp() and setBiometricAuthEnabledOnApp(boolean), the same JVM
         * signatures as the functions above.
         */
        @JvmName("isBiometricAuthEnabledOnAppProperty") get() = isBiometricAuthEnabledOnApp()
        @JvmName("setBiometricAuthEnabledOnAppProperty") set(value) = setBiometricAuthEnabledOnApp(value)

    val customExamNames: List<CustomExamModel>
        /**
         * JvmName avoids a clash with getCustomExamNames(), which the getter would otherwise
         * compile to.
         */
        @JvmName("getCustomExamNamesProperty") get() = getCustomExamNames()

    /**
     * The getter compiles to getDevUnlockEnabled(), which clashes with nothing, so it needs no
     * JvmName. The setter would compile to setDevUnlockEnabled(boolean) and does need one.
     */
    var devUnlockEnabled: Boolean
        get() = isDevUnlockEnabled()
        @JvmName("setDevUnlockEnabledProperty") set(value) = setDevUnlockEnabled(value)
}
