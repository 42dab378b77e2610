/*
 * Keeps small per-install flags and lists in one private SharedPreferences file: booleans for
 * permission, onboarding, biometric and dev-unlock state, a session counter that drives a periodic
 * feedback prompt, and two values stored as Gson JSON (a favorite unit and a list of custom exam
 * names). Each getter supplies its own default for a missing key. Each writer saves with apply(),
 * so later reads see the change at once while the disk write happens in the background.
 */
package uae.unilabs.data.local.user

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import uae.unilabs.data.model.CustomExamModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.utils.Constants

class PreferencesManager(context: Context) {

    /**
     * Opened in MODE_PRIVATE under the name from Constants; every key in the companion object
     * lives in this one file.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        Constants.Values.SHARED_PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun wasLocationPermissionAsked() =
        sharedPreferences.getBoolean(SHARED_PREFS_KEY_LOCATION_PERMISSION_ASKED, false)

    fun setLocationPermissionAsked() {
        sharedPreferences.edit()
            .putBoolean(SHARED_PREFS_KEY_LOCATION_PERMISSION_ASKED, true)
            .apply()
    }

    fun wasOnBoardDisplayed() =
        sharedPreferences.getBoolean(SHARED_PREFS_KEY_ON_BOARD_DISPLAYED, false)

    fun setOnBoardDisplayed() {
        sharedPreferences.edit()
            .putBoolean(SHARED_PREFS_KEY_ON_BOARD_DISPLAYED, true)
            .apply()
    }

    fun isBiometricAuthEnabledOnApp() =
        sharedPreferences.getBoolean(SHARED_PREFS_KEY_BIOMETRIC_AUTH_ENABLED_ON_APP, false)

    fun setBiometricAuthEnabledOnApp(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(SHARED_PREFS_KEY_BIOMETRIC_AUTH_ENABLED_ON_APP, enabled)
            .apply()
    }

    fun isBiometricAuthMainMethod() =
        sharedPreferences.getBoolean(SHARED_PREFS_KEY_BIOMETRIC_AUTH_AS_MAIN_METHOD, false)

    fun setBiometricAuthAsMainMethod(isMainMethod: Boolean) {
        sharedPreferences.edit()
            .putBoolean(SHARED_PREFS_KEY_BIOMETRIC_AUTH_AS_MAIN_METHOD, isMainMethod)
            .apply()
    }

    /**
     * After setFavoriteUnit(null) the stored text is the JSON literal null, which Gson reads back
     * as null.
     */
    fun getFavoriteUnit(): UnitModel? {
        val favoriteUnitInfo =
            sharedPreferences.getString(SHARED_PREFS_KEY_FAVORITE_UNIT, "")

        val type = object : TypeToken<UnitModel>() {}.type

        return Gson().fromJson(favoriteUnitInfo, type)
    }

    fun getCustomExamNames(): List<CustomExamModel> {
        // A missing key falls back to "[]", which parses to an empty list.
        val examInfosString = sharedPreferences.getString(SHARED_PREFS_KEY_EXAM_NAMES, "[]")

        val type = object : TypeToken<List<CustomExamModel>>() {}.type

        // The elvis guard turns a null parse result, such as a stored JSON null, into an empty
        // list, so callers never receive null.
        return Gson().fromJson<List<CustomExamModel>>(examInfosString, type) ?: emptyList()
    }

    /**
     * Adds or updates a custom exam model in the list.
     *
     * @post The specified exam name model is either added to the list if new or updated in the list if it exists.
     * @post The updated list is saved back to shared preferences.
     */
    fun addCustomExam(examId: String, examName: String?) {
        // Read-modify-write: the whole list is loaded, changed in memory and written back as one
        // JSON string.
        val list = getCustomExamNames().toMutableList()

        val exam = CustomExamModel(examId, examName)

        // Matches by id only, so an existing id gets a new name in place: with [a, b], id b gives
        // [a, b'] while id c gives [a, b, c].
        val index = list.indexOfFirst { it.id == examId }

        if (index == -1) {
            list.add(exam)
        } else {
            list[index] = exam
        }

        sharedPreferences.edit()
            .putString(SHARED_PREFS_KEY_EXAM_NAMES, Gson().toJson(list))
            .apply()
    }

    /**
     * Removes the key, so the next getCustomExamNames falls back to "[]" and returns an empty
     * list.
     */
    fun clearCustomExamNames() {
        sharedPreferences.edit()
            .remove(SHARED_PREFS_KEY_EXAM_NAMES)
            .apply()
    }

    /**
     * Permanent within this class, since nothing here sets the flag back to false.
     */
    fun dismissFeedbackForever() {
        sharedPreferences.edit()
            .putBoolean(SHARED_PREFS_KEY_FEEDBACK_DISMISSED, true)
            .apply()
    }

    fun shouldShowFeedback(): Boolean {
        val isDismissed = sharedPreferences.getBoolean(SHARED_PREFS_KEY_FEEDBACK_DISMISSED, false)

        // The default of 1 matches updateSessionCount, so a fresh install starts at 1: after four
        // updates the count is 5, 5 % 5 == 0, and the prompt is due, then again at 10, 15 and so
        // on.
        val sessionCount = sharedPreferences.getInt(SHARED_PREFS_KEY_SESSION_COUNT, 1)

        return sessionCount % FEEDBACK_SESSION_COUNT_INTERVAL == 0 && !isDismissed
    }

    fun updateSessionCount() {
        // Counts up from the same default of 1, so the first call on a fresh install stores 2.
        val current = sharedPreferences.getInt(SHARED_PREFS_KEY_SESSION_COUNT, 1)

        sharedPreferences.edit().putInt(SHARED_PREFS_KEY_SESSION_COUNT, current + 1).apply()
    }

    fun setFavoriteUnit(unit: UnitModel?) {
        sharedPreferences.edit()
            .putString(SHARED_PREFS_KEY_FAVORITE_UNIT, Gson().toJson(unit))
            .apply()
    }

    /**
     * Unlike the other flags, this one reads as true when it was never set.
     */
    fun isDevUnlockEnabled(): Boolean =
        sharedPreferences.getBoolean(SHARED_PREFS_KEY_DEV_LOCK_SCREEN, true)

    fun setDevUnlockEnabled(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(SHARED_PREFS_KEY_DEV_LOCK_SCREEN, enabled)
            .apply()
    }

    companion object {
        private const val SHARED_PREFS_KEY_LOCATION_PERMISSION_ASKED = "location_permission_asked"
        private const val SHARED_PREFS_KEY_ON_BOARD_DISPLAYED = "on_board_displayed"
        private const val SHARED_PREFS_KEY_BIOMETRIC_AUTH_ENABLED_ON_APP = "biometric_auth_enabled"
        private const val SHARED_PREFS_KEY_BIOMETRIC_AUTH_AS_MAIN_METHOD =
            "biometric_auth_as_main_method"
        private const val SHARED_PREFS_KEY_FAVORITE_UNIT = "favorite_unit"
        private const val SHARED_PREFS_KEY_EXAM_NAMES = "exam_names"
        private const val SHARED_PREFS_KEY_FEEDBACK_DISMISSED = "feedback_dismissed"
        private const val SHARED_PREFS_KEY_SESSION_COUNT = "session_count"
        private const val SHARED_PREFS_KEY_DEV_LOCK_SCREEN = "dev_lock_screen"

        /**
         * Divisor used by shouldShowFeedback: the prompt is due on each session count that is a
         * multiple of 5.
         */
        private const val FEEDBACK_SESSION_COUNT_INTERVAL = 5
    }
}
