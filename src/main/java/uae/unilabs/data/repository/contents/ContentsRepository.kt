/*
 * Delegates the reads for notifications, remote settings and countries to the contents service,
 * returning its streams unchanged.
 */
package uae.unilabs.data.repository.contents

import uae.unilabs.data.model.NotificationModel
import uae.unilabs.data.remote.contents.ContentsService

class ContentsRepository(
    private val contentsService: ContentsService
) : ContentsRepositoryInterface {

    override fun getNotifications() =
        contentsService.getNotifications()

    /**
     * Callers supply no request body here; it comes from
     * NotificationModel.getNotificationReadState() on each call.
     */
    override fun markAllNotificationsAsRead() =
        contentsService.markAllNotificationsAsRead(NotificationModel.getNotificationReadState())

    override fun getRemoteSettings() =
        contentsService.getRemoteSettings()

    override fun getCountries() =
        contentsService.getCountries()
}
