package uae.unilabs.data.model

/**
 * A district the units can be filtered by.
 */
data class DistrictModel(
    val id: String?,
    val name: String?
)
