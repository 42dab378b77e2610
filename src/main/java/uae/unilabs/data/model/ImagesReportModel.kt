/*
 * A Parcelable record of an id, url and expiry date, each nullable and defaulting to null.
 */
package uae.unilabs.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ImagesReportModel(
    val id: Int? = null,
    val url: String? = null,
    val expireDate: String? = null
) : Parcelable
