package uae.unilabs.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An exam type a unit offers.
 */
@Parcelize
data class ExamTypeModel(
    val id: String,
    val name: String
) : Parcelable
