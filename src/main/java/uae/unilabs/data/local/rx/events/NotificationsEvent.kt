/*
 * Wraps one notifications model as a single event value compared by it.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.NotificationsModel

data class NotificationsEvent(val notifications: NotificationsModel)
