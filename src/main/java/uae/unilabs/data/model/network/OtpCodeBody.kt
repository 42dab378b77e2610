/*
 * Pairs a phone and a code; both are private and non-null.
 */
package uae.unilabs.data.model.network

data class OtpCodeBody(
    private val phone: String,
    private val code: String,
)
