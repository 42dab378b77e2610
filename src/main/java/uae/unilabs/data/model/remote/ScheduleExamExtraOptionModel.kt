/*
 * Describes one extra option, mapping snake_case JSON keys to its icon and action URLs.
 */
package uae.unilabs.data.model.remote

import com.google.gson.annotations.SerializedName

data class ScheduleExamExtraOptionModel(
    val id: Int,
    val enabled: Boolean,
    val label: String,
    @SerializedName("icon_url")
    val iconUrl: String,
    @SerializedName("action_url")
    val actionUrl: String,
) {
    /**
     * Returns true only when enabled and both label and actionUrl are non-empty; iconUrl is not
     * checked, so an enabled option with an empty label returns false.
     */
    fun isValidOption(): Boolean {
        return enabled && label.isNotEmpty() && actionUrl.isNotEmpty()
    }
}
