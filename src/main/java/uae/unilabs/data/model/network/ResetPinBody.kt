/*
 * Pairs a token with a pin; both are private and non-null.
 */
package uae.unilabs.data.model.network

data class ResetPinBody(
    private val token: String,
    private val pin: String,
)
