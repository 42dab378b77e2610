/*
 * Maps the JSON key "update" onto the nullable content field.
 */
package uae.unilabs.data.model.remote

import com.google.gson.annotations.SerializedName

data class RemoteSettingsContentModel(
    @SerializedName("update")
    val content: RemoteSettingsModel?,
)
