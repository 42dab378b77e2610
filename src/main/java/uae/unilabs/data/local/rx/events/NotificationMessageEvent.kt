/*
 * Wraps one notification message model as an event value compared by it.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.NotificationMessageModel

data class NotificationMessageEvent(val notificationMessage: NotificationMessageModel)
