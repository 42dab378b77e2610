package uae.unilabs.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One selectable row of a list dialog.
 */
@Parcelize
data class DialogItem(
    val id: String?,
    val name: String?
) : Parcelable
