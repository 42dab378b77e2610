package uae.unilabs.data.model

/**
 * Holds only Int resource ids for the icon, blur and background; the text is passed as a ready
 * String.
 */
data class HomeActionModel(
    val actionText: String,
    val actionIcon: Int,
    val blurResource: Int,
    val backgroundResource: Int,
)
