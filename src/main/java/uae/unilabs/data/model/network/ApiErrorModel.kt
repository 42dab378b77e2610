/*
 * Holds a numeric error code together with its message text.
 */
package uae.unilabs.data.model.network

data class ApiErrorModel(
    val code: Int,
    val message: String,
)
