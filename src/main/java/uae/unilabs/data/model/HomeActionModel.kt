/*
 * Holds a title and three integer values for an icon and two backgrounds.
 */
package uae.unilabs.data.model

data class HomeActionModel(
    val title: String,
    val iconResource: Int,
    val backgroundShadowBluredResource: Int,
    val backgroundRoundResource: Int,
)
