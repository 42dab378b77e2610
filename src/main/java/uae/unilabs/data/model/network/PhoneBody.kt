/*
 * Wraps a single phone string in its own object.
 */
package uae.unilabs.data.model.network

data class PhoneBody(
    val phone: String,
)
