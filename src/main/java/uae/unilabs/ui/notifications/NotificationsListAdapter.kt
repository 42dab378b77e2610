package uae.unilabs.ui.notifications

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import uae.unilabs.R
import uae.unilabs.data.model.NotificationModel
import uae.unilabs.utils.extension.convertFromStringToApiDate
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.utils.extension.getTimePassedAsText
import uae.unilabs.utils.extension.inflateLayoutOnParent

class NotificationsListAdapter(val notifications: List<NotificationModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = notifications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        NotificationsViewHolder(parent.inflateLayoutOnParent(R.layout.item_notifications_list))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? NotificationsViewHolder)?.bind(notifications[position])
    }

    private inner class NotificationsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val notificationTitle: TextView = itemView.findViewById(R.id.notificationTitle)
        private val notificationMessage: TextView = itemView.findViewById(R.id.notificationMessage)
        private val notificationDate: TextView = itemView.findViewById(R.id.notificationDate)
        private val notificationIcon: ImageView = itemView.findViewById(R.id.notificationIcon)
        fun bind(notification: NotificationModel) = with(itemView) {
            notificationTitle.text = notification.title
            notificationMessage.text = notification.message
            notificationDate.apply {
                // The date is only formatted and shown when the notification has one
                val hasDate = !notification.date.isNullOrEmpty()
                if (hasDate) {
                    text = context.getTimePassedAsText(notification.date.convertFromStringToApiDate())
                }
                isVisible = hasDate
            }
            if (notification.isUnread) {
                notificationIcon.setBackgroundResource(R.drawable.background_round_white)
                notificationIcon.setColorFilter(context.getColorWithId(R.color.regularText))
                notificationMessage.setTextColor(context.getColorWithId(R.color.white))
                notificationDate.setTextColor(context.getColorWithId(R.color.regularText))
                setBackgroundResource(R.drawable.background_round_yellow)
            } else {
                notificationIcon.setBackgroundResource(R.drawable.background_round_light_yellow)
                notificationIcon.setColorFilter(context.getColorWithId(R.color.yellow))
                notificationMessage.setTextColor(context.getColorWithId(R.color.gray))
                notificationDate.setTextColor(context.getColorWithId(R.color.yellow))
                setBackgroundResource(R.drawable.background_round_white)
            }
            notificationTitle.text = notification.title
        }
    }
}
