/*
 * Maps the "schedule_exam" JSON object onto the nullable scheduleExamSettings field.
 */
package uae.unilabs.data.model.remote

import com.google.gson.annotations.SerializedName

data class RemoteSettingsModel(
    @SerializedName("schedule_exam")
    val scheduleExamSettings: ScheduleExamSettingsModel?,
)
