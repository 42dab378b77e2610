/*
 * Persists the logged-in session as a JSON string through CipherUtils under one key, and treats
 * "logged in" as that string parsing to a non-null session. Partial updates read the current
 * session, rebuild it with one field replaced and save it again, and do nothing when no session
 * exists. A second stored value, the last user id, lets hasUserChangedSinceLogout notice a switch
 * of account across a logout.
 */
package uae.unilabs.data.local.user

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import uae.unilabs.data.local.security.CipherUtils
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel

class SessionManager(private val context: Context) {

    fun isUserLoggedIn(): Boolean {
        return getSession() != null
    }

    fun getSession(): SessionModel? {
        val sessionInfo = CipherUtils.retrieveSecureStringPreference(context, SESSION)

        val type = object : TypeToken<SessionModel>() {}.type

        return Gson().fromJson(sessionInfo, type)
    }

    fun saveSession(session: SessionModel) {
        CipherUtils.storeSecureStringPreferences(context, SESSION, Gson().toJson(session))
    }

    fun deleteSession() {
        CipherUtils.removeSecurePreference(context, SESSION)
    }

    fun getUserInformation(): UserModel? {
        val session = getSession()
        return session?.user
    }

    /**
     * Does nothing when logged out, so a token refresh cannot create a session on its own.
     */
    fun updateAccessToken(token: String) {
        val session = getSession() ?: return

        // Only the user is carried over; the session is rebuilt from these two named values.
        val newSession = SessionModel(
            accessToken = token,
            user = session.user
        )

        saveSession(newSession)
    }

    fun updateUser(user: UserModel) {
        val session = getSession() ?: return

        val newSession = SessionModel(
            accessToken = session.accessToken,
            user = user
        )

        saveSession(newSession)
    }

    /**
     * Has a side effect: when no id is stored, or the id differs, it records the current id, so a
     * second call for the same user returns false. Example: stored "12", current "34" stores "34"
     * and returns true, and the next call returns false.
     */
    fun hasUserChangedSinceLogout(): Boolean {
        if (!isUserLoggedIn())
            return false

        // If the user is null, toString on the null id yields the text "null", which is then
        // compared and stored like any other id.
        val currentUserId = getUserInformation()?.id.toString()

        val lastLoggedUserId = CipherUtils.retrieveSecureStringPreference(
            context,
            SHARED_PREFS_KEY_LAST_USER_ID
        )

        // An empty stored id is handled the same way as a missing one.
        if (lastLoggedUserId.isNullOrEmpty()) {
            // 0) First time ECare ever gets here after User has logged in -> Save current user ID and continue
            CipherUtils.storeSecureStringPreferences(
                context,
                SHARED_PREFS_KEY_LAST_USER_ID,
                currentUserId
            )
            return false
        } else if (currentUserId != lastLoggedUserId) {
            // 1) Logged out and logged back in as a different user
            CipherUtils.storeSecureStringPreferences(
                context,
                SHARED_PREFS_KEY_LAST_USER_ID,
                currentUserId
            )
            return true
        } else {
            // 2) Logged back in as same user -> Go normal as if the user was not logged out
            return false
        }
    }

    companion object {
        private const val SESSION = "session"
        private const val SHARED_PREFS_KEY_LAST_USER_ID = "last_user_id"
    }
}
