package uae.unilabs.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A country from the countries list: its name, the nationality label, the phone prefix and the
 * two-letter ISO code.
 */
@Parcelize
data class CountryModel(
    val id: String?,
    val name: String?,
    val nationality: String?,
    val phoneCode: String?,
    val iso2: String?
) : Parcelable
