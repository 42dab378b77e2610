package uae.unilabs.data.repository.session

import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel

/**
 * This interface defines which data structure
 * and functionalities session repository has
 */
interface SessionRepositoryInterface {

    /**
     * Puts :
     * - Session into local shared preferences
     *
     * @param session The core/mobile service session model
     */
    fun saveSession(session: SessionModel)

    /**
     * Updates :
     * - Access token into local shared preferences
     *
     * @param token The access token
     */
    fun updateAccessToken(token: String)

    /**
     * Updates :
     * - User information into local shared preferences
     *
     * @param user The user information object
     */
    fun updateUser(user: UserModel)

    /**
     * Delete all :
     * - Session information into local shared preferences
     */
    fun deleteSession()

    /**
     * Check :
     * - If user is currently logged in
     *
     * @return true if user is logged in, false otherwise
     */
    fun isUserLoggedIn(): Boolean

    /**
     * Gets :
     * - Session information from local shared preferences
     *
     * @return SessionModel or null
     */
    fun getSession(): SessionModel?

    /**
     * Gets :
     * - User information from local shared preferences
     *
     * @return UserModel or null
     */
    fun getUser(): UserModel?

    /**
     * Check :
     * - If user has changed since logout
     *
     * @return true if the user logging in is different from the last logged out user
     */
    fun hasUserChangedSinceLogout(): Boolean
}
