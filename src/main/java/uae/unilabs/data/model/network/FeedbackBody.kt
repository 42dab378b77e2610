/*
 * Pairs a rating, kept as a string, with a free-text comment.
 */
package uae.unilabs.data.model.network

data class FeedbackBody(
    val rating: String,
    val comment: String,
)
