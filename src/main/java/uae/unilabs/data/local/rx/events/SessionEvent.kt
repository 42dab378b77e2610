/*
 * Carries a nullable user, and isLoggedIn is true only when that user is non-null.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.UserModel

data class SessionEvent(val user: UserModel?) {

    val isLoggedIn: Boolean
        get() = user != null
}
