/*
 * Pairs integer title and message values with a success flag.
 */
package uae.unilabs.data.model

data class NotificationMessageModel(
    val title: Int,
    val message: Int,
    val isSuccess: Boolean
)
