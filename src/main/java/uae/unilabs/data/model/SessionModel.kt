/*
 * Pairs a required access token string with a user that may be null.
 */
package uae.unilabs.data.model

data class SessionModel(
    val accessToken: String,
    val user: UserModel?,
)
