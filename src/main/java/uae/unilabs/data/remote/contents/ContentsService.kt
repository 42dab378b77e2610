/*
 * Declares Retrofit endpoints for notifications, countries and remote settings.
 */
package uae.unilabs.data.remote.contents

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.NotificationModel
import uae.unilabs.data.model.NotificationsModel
import uae.unilabs.data.model.remote.RemoteSettingsInfoModel

interface ContentsService {

    @GET("notifications")
    fun getNotifications(): Single<NotificationsModel>

    @GET("countries")
    fun getCountries(): Single<List<CountryModel>>

    /**
     * The platform query value is fixed in the path, so every call sends the same one.
     */
    @GET("settings?platform=2")
    fun getRemoteSettings(): Single<RemoteSettingsInfoModel>

    /**
     * A single NotificationModel is sent as the PUT body.
     */
    @PUT("notifications")
    fun markAllNotificationsAsRead(@Body notification: NotificationModel): Completable

}
