/*
 * Loads one unit from ClinicsRepository and shows it with the login state and whether it is the
 * stored favorite. It also streams specialties from the persistent bus, and publishes the
 * exam-unit selection and favorite changes on RxBus. From construction it listens to persisted
 * settings events and to notification messages, forwarding the messages to the view.
 */
package uae.unilabs.ui.units.details

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.FavoriteUnitEvent
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.local.rx.events.SelectedUnitEvent
import uae.unilabs.data.local.rx.events.SettingsEvent
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository

class UnitDetailsPresenter(private val clinicsRepository: ClinicsRepository,
                           private val sessionRepository: SessionRepository,
                           private val userRepository: UserRepository) : BasePresenter<UnitDetailsContract.View>(), UnitDetailsContract.Presenter {

    override fun getUnitDetails(unitId: Int) {
        view?.changeLoadingVisibility(true)

        // The favorite flag compares the stored favorite's id with the requested unitId, not with
        // the returned unit.
        clinicsRepository.getUnit(unitId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { view?.onErrorReceived(it) },
                        onSuccess = {

                            view?.onUnitDetailsReceived(it, sessionRepository.isUserLoggedIn(), userRepository.getFavoriteUnit()?.id == unitId)

                            view?.showContent()
                        }
                )
                .addTo(disposables)
    }

    override fun checkIfCanScheduleExam() {
        // Gives true only when a user exists and its verified flag is exactly true. A null user or
        // a null flag gives false.
        view?.onScheduleExamStatusRetrieved(sessionRepository.getUser()?.verified == true)
    }

    override fun confirmUnitSelectionForExam(selectedUnit: UnitModel?) {
        // A null unit is published as is, so listeners can receive a cleared selection.
        RxBus.publish(SelectedUnitEvent(selectedUnit))
    }

    override fun updateFavoriteState(unit: UnitModel, favorite: Boolean) {
        // The caller decides the state here, so false clears the favorite whichever unit is
        // currently stored.
        val selectedUnit = if (favorite) unit else null

        userRepository.setFavoriteUnit(selectedUnit)
        RxBus.publish(FavoriteUnitEvent(selectedUnit))
    }

    override fun retrieveSpecialties() {
        // A content event with a non-empty list refreshes the view, and an empty list is ignored.
        // An event without content is logged even if it is not an error.
        RxPersistentBus.observeSpecialties()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { view?.logError(it) },
                        onNext = {

                            if (it.hasContent()) {
                                val specialties = it.content!!.specialties

                                if (!specialties.isNullOrEmpty()) {
                                    view?.onSpecialtiesRetrieved(specialties)
                                }
                            } else {
                                view?.logError(it.throwable ?: Throwable())
                            }
                        }
                )
                .addTo(disposables)
    }

    private fun handleNotificationMessageEvent(event: NotificationMessageEvent) {
        view?.onNotificationMessageReceived(event.notificationMessage)
    }

    private fun handleSettingsEvent(settingsEvent: RxPersistentEvent<SettingsEvent>) {
    }

    // region init

    init {
        // Runs at construction, before any view is attached, and then the view?. calls do nothing.
        // disposables belongs to BasePresenter, which Kotlin initializes before this block.
        RxPersistentBus.observeSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::handleSettingsEvent)
                .addTo(disposables)

        RxBus.listen(NotificationMessageEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::handleNotificationMessageEvent)
                .addTo(disposables)
    }

    // endregion
}
