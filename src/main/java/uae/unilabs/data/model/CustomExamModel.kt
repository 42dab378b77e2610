package uae.unilabs.data.model

/**
 * The name the user gave to an exam result, matched to the result by its id.
 */
data class CustomExamModel(
    val id: String,
    val name: String?
)
