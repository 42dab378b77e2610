/*
 * A Parcelable specialty with exam types; Gson fills name from the description key, and types
 * defaults to an empty list.
 */
package uae.unilabs.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import com.google.gson.annotations.SerializedName

@Parcelize
data class SpecialtyModel(
    val id: String,
    @SerializedName("description") val name: String,
    val code: String,
    val icon: String? = null,
    val types: List<ExamTypeModel> = arrayListOf()
) : Parcelable
