/*
 * Passes every session read and write straight to SessionManager, with one behaviour of its own:
 * deleting a session also publishes a SessionEvent carrying null on RxBus, so subscribers are
 * told. It also exposes property forms of three getters for callers that prefer them.
 */
package uae.unilabs.data.repository.session

import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.local.user.SessionManager
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel

/**
 * Session Repository implementation
 */
class SessionRepository(
    private val sessionManager: SessionManager
) : SessionRepositoryInterface {

    override fun isUserLoggedIn(): Boolean {
        return sessionManager.isUserLoggedIn()
    }

    override fun getSession(): SessionModel? {
        return sessionManager.getSession()
    }

    override fun saveSession(session: SessionModel) {
        sessionManager.saveSession(session)
    }

    override fun deleteSession() {
        sessionManager.deleteSession()
        // The event is published only after the manager call returns; saving, updating the token
        // or updating the user publishes nothing.
        RxBus.publish(SessionEvent(null))
    }

    override fun updateAccessToken(token: String) {
        sessionManager.updateAccessToken(token)
    }

    override fun updateUser(user: UserModel) {
        sessionManager.updateUser(user)
    }

    override fun getUser(): UserModel? {
        return sessionManager.getUserInformation()
    }

    override fun hasUserChangedSinceLogout(): Boolean {
        return sessionManager.hasUserChangedSinceLogout()
    }

    /**
     * Property forms of isUserLoggedIn(), getSession() and getUser(), which callers use as well.
     */
    val isUserLoggedIn: Boolean
        /**
         * JvmName is required because this getter would otherwise compile to isUserLoggedIn(), the
         * same JVM signature as the function above, a platform declaration clash.
         */
        @JvmName("isUserLoggedInProperty") get() = isUserLoggedIn()

    /**
     * Without its JvmName this getter would compile to getSession() and clash with the function of
     * that name.
     */
    val session: SessionModel?
        @JvmName("sessionProperty") get() = getSession()

    /**
     * Without its JvmName this getter would compile to getUser() and clash with the function of
     * that name.
     */
    val user: UserModel?
        @JvmName("userProperty") get() = getUser()
}
