/*
 * Groups per-status counts with the notification list, which Gson reads from the notifications
 * key.
 */
package uae.unilabs.data.model

import com.google.gson.annotations.SerializedName

data class NotificationsModel(
    val total: Int?,
    val read: Int?,
    val unread: Int?,
    val archived: Int?,
    @SerializedName("notifications") val notificationList: List<NotificationModel>
)
