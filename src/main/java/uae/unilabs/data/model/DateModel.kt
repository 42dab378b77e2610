package uae.unilabs.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A calendar date as picked in the date picker; month is 1-based.
 */
@Parcelize
data class DateModel(
    val day: Int,
    val month: Int,
    val year: Int
) : Parcelable
