package uae.unilabs.data.model.network

/**
 * The e-mail address the PIN recovery mail was sent to.
 */
data class EmailBody(
    val email: String,
)
