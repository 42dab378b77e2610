package uae.unilabs.data.model.network

/**
 * The access token the auth endpoints answer with.
 */
data class AccessTokenModel(
    val token: String,
)
