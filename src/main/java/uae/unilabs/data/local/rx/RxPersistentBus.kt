/*
 * Holds the last loaded result for specialties, units, notifications, settings and countries, each
 * in its own BehaviorSubject, so a late subscriber receives the most recent value at once. Each
 * send method wraps its content and optional throwable in an RxPersistentEvent and pushes it. Each
 * observe method hands out the subject itself.
 */
package uae.unilabs.data.local.rx

import io.reactivex.subjects.BehaviorSubject
import uae.unilabs.data.local.rx.events.CountriesEvent
import uae.unilabs.data.local.rx.events.ExamSpecialtiesEvent
import uae.unilabs.data.local.rx.events.NotificationsEvent
import uae.unilabs.data.local.rx.events.SettingsEvent
import uae.unilabs.data.local.rx.events.UnitsEvent

object RxPersistentBus {
    private val specialties = BehaviorSubject.create<RxPersistentEvent<ExamSpecialtiesEvent>>()
    private val units = BehaviorSubject.create<RxPersistentEvent<UnitsEvent>>()
    private val notifications = BehaviorSubject.create<RxPersistentEvent<NotificationsEvent>>()
    private val settings = BehaviorSubject.create<RxPersistentEvent<SettingsEvent>>()
    private val countriesSubject = BehaviorSubject.create<RxPersistentEvent<CountriesEvent>>()

    /**
     * A throwable is sent alongside the content, which is null when the load failed;
     * subscribers check isError.
     */
    fun sendSpecialtiesEvent(content: ExamSpecialtiesEvent?, throwable: Throwable? = null) =
        specialties.onNext(RxPersistentEvent(content, throwable))

    /**
     * The subject itself is returned, so holders can also push values into it or complete it; a
     * completed subject ignores later sends.
     */
    fun observeSpecialties(): BehaviorSubject<RxPersistentEvent<ExamSpecialtiesEvent>> = specialties

    /**
     * A new event replaces the previous one, so subscribers see only the latest notifications
     * result, whether content or error.
     */
    fun sendNotificationsEvent(content: NotificationsEvent?, throwable: Throwable? = null) =
        notifications.onNext(RxPersistentEvent(content, throwable))

    fun observeNotifications(): BehaviorSubject<RxPersistentEvent<NotificationsEvent>> = notifications

    fun sendUnitsEvent(content: UnitsEvent?, throwable: Throwable? = null) =
        units.onNext(RxPersistentEvent(content, throwable))

    fun observeUnits(): BehaviorSubject<RxPersistentEvent<UnitsEvent>> = units

    fun sendSettingsEvent(content: SettingsEvent?, throwable: Throwable? = null) =
        settings.onNext(RxPersistentEvent(content, throwable))

    fun observeSettings(): BehaviorSubject<RxPersistentEvent<SettingsEvent>> = settings

    fun sendCountriesEvent(content: CountriesEvent?, throwable: Throwable? = null) =
        countriesSubject.onNext(RxPersistentEvent(content, throwable))

    fun observeCountries(): BehaviorSubject<RxPersistentEvent<CountriesEvent>> = countriesSubject
}
