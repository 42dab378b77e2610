/*
 * Describes one notification whose fields are all nullable; the status value is compared against
 * private constants to tell whether it is unread, read or archived.
 */
package uae.unilabs.data.model

data class NotificationModel(
    val id: Int? = null,
    val title: String? = null,
    val message: String? = null,
    val status: Int? = null,
    val type: Int? = null,
    val date: String? = null,
) {

    companion object {
        private const val NOTIFICATION_STATUS_UNREAD: Int = 0
        private const val NOTIFICATION_STATUS_READ: Int = 1
        private const val NOTIFICATION_STATUS_ARCHIVED: Int = 2

        /**
         * Returns an instance whose only non-null field is the read status.
         */
        fun getNotificationReadState(): NotificationModel {
            return NotificationModel(status = NOTIFICATION_STATUS_READ)
        }
    }

    val isUnread: Boolean get() {
        // A null status is never unread, read or archived.
        return this.status != null && this.status == NOTIFICATION_STATUS_UNREAD
    }

    fun isRead(): Boolean {
        return this.status != null && this.status == NOTIFICATION_STATUS_READ
    }

    fun isArchived(): Boolean {
        return this.status != null && this.status == NOTIFICATION_STATUS_ARCHIVED
    }
}
