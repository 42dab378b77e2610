/*
 * Holds a phone and an optional code; code defaults to null, so a phone alone is enough to build
 * it.
 */
package uae.unilabs.data.model.network

data class ForgotPinRequestBody(
    private val phone: String,
    private val code: String? = null,
)
