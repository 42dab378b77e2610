/*
 * Maps the "extra_options" JSON array onto a nullable list of options.
 */
package uae.unilabs.data.model.remote

import com.google.gson.annotations.SerializedName

data class ScheduleExamSettingsModel(
    @SerializedName("extra_options")
    val extraOptions: List<ScheduleExamExtraOptionModel>?,
)
