/*
 * Contract for app content: notifications, marking all of them read, remote settings and the
 * country list. The reads return a Single and the mark-as-read write returns a Completable.
 */
package uae.unilabs.data.repository.contents

import io.reactivex.Completable
import io.reactivex.Single
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.NotificationsModel
import uae.unilabs.data.model.remote.RemoteSettingsInfoModel

interface ContentsRepositoryInterface {
    fun getNotifications(): Single<NotificationsModel>

    fun markAllNotificationsAsRead(): Completable

    fun getRemoteSettings(): Single<RemoteSettingsInfoModel>

    fun getCountries(): Single<List<CountryModel>>
}
