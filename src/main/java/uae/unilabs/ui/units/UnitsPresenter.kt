/*
 * Shows the list of units. It pairs the latest persisted units event with the latest specialties
 * event, then sends the view three things: the specialties the listed units actually offer, the
 * districts derived from those units, and the units together with the stored favorite. Tapping a
 * unit publishes a selection event on RxBus, and in favorite mode it first toggles and stores the
 * favorite through UserRepository. filteredSpecialtyIds is state kept between emissions and is
 * rebuilt on each non-empty units emission. The location-permission flag is read and written
 * through the same repository.
 */
package uae.unilabs.ui.units

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.ExamSpecialtiesEvent
import uae.unilabs.data.local.rx.events.FavoriteUnitEvent
import uae.unilabs.data.local.rx.events.SelectedUnitEvent
import uae.unilabs.data.local.rx.events.UnitsEvent
import uae.unilabs.data.model.DistrictModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.utils.Constants

class UnitsPresenter(private val userRepository: UserRepository) : BasePresenter<UnitsContract.View>(), UnitsContract.Presenter {

    /**
     * Holds the distinct specialty ids offered by the units of the last non-empty emission and
     * filters the specialties list sent to the view.
     */
    private val filteredSpecialtyIds = ArrayList<String>()

    override fun onUnitSelected(unit: UnitModel, selectionMode: Constants.UnitSelectionMode) {
        if (selectionMode == Constants.UnitSelectionMode.FAVORITE) {
            // selecting the current favorite again clears it
            val selectedUnit = if (unit.id == userRepository.getFavoriteUnit()?.id) null else unit

            // A null result is stored and published too, so listeners learn that the favorite was
            // cleared.
            userRepository.setFavoriteUnit(selectedUnit)
            RxBus.publish(FavoriteUnitEvent(selectedUnit))
        }

        // Published in every selection mode with the tapped unit, even when the tap just cleared
        // the favorite.
        RxBus.publish(SelectedUnitEvent(unit))
    }

    override fun retrieveUnitInformation() {
        view?.changeLoadingVisibility(true)

        val unitsObservable = RxPersistentBus.observeUnits()
        val specialtiesObservable = RxPersistentBus.observeSpecialties()

        // combineLatest emits nothing until both buses have emitted. After that, each new emission
        // from either bus is paired with the other's latest value, so a new specialties event
        // rebuilds the whole list as well.
        Observable.combineLatest(unitsObservable, specialtiesObservable, BiFunction<RxPersistentEvent<UnitsEvent>, RxPersistentEvent<ExamSpecialtiesEvent>, Pair<RxPersistentEvent<UnitsEvent>, RxPersistentEvent<ExamSpecialtiesEvent>>>
        { unitsEvent, specialtyEvent -> Pair(unitsEvent, specialtyEvent) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { view?.logError(it) },
                        onNext = { (unitsEvent, specialtiesEvent) ->

                            when {
                                // If either event lacks content, only the error branch runs, and
                                // when neither is an error no view method is called at all.
                                unitsEvent.hasContent() && specialtiesEvent.hasContent() -> {
                                    val units = unitsEvent.content!!.units

                                    if (!units.isNullOrEmpty()) {
                                        val unitWithAllSpecialties = ArrayList<String>()

                                        units.forEach {
                                            // This mutates the shared unit objects in place,
                                            // resetting distance on every emitted unit before the
                                            // view receives them.
                                            it.distance = -1.0
                                            unitWithAllSpecialties.addAll(it.specialties.filterNotNull())
                                        }

                                        // prevent loading all types of specialties; only the
                                        // units of this emission count
                                        filteredSpecialtyIds.clear()
                                        filteredSpecialtyIds.addAll(unitWithAllSpecialties.distinct())

                                        // For example, units offering [a, b] and [b, null] give
                                        // the ids [a, b], so a specialty c in the specialties
                                        // event is dropped. Missing specialties content sends an
                                        // empty list.
                                        view?.onSpecialtiesRetrieved(specialtiesEvent.content?.specialties?.filter { filteredSpecialtyIds.contains(it.id) }
                                                ?: emptyList())
                                        view?.onDistrictsRetrieved(getDistricts(units))
                                        view?.onUnitsRetrieved(units, userRepository.getFavoriteUnit())

                                        view?.showInnerContent()
                                        view?.showContent()

                                    } else {
                                        // With a null or empty units list, filteredSpecialtyIds
                                        // keeps the ids from the previous emission.
                                        view?.showEmptyListView()
                                        view?.showContent()
                                    }

                                }
                                else -> {
                                    // Only a units error reaches the user through onErrorReceived,
                                    // while a specialties error is only logged. A missing
                                    // throwable is replaced by a bare Throwable.
                                    if (unitsEvent.isError()) {
                                        view?.onErrorReceived(unitsEvent.throwable ?: Throwable())
                                        view?.logError(unitsEvent.throwable ?: Throwable())
                                    }
                                    if (specialtiesEvent.isError()) {
                                        view?.logError(specialtiesEvent.throwable
                                                ?: Throwable())
                                    }
                                }
                            }
                        }
                )
                .addTo(disposables)
    }

    override fun checkIfLocationPermissionWasAsked() {
        view?.onLocationPermissionAskedStateReceived(userRepository.wasLocationPermissionAsked())
    }

    override fun updateLocationPermissionAskedState() {
        userRepository.setLocationPermissionAsked()
    }

    /**
     * Keeps one district per districtId, taking the name from the first unit seen, and skips units
     * with a null id or a null or empty name. Units (1,"B"), (2,"A"), (1,"C") give [A(2), B(1)].
     * The none check scans the whole list each time, so the cost grows with the square of the unit
     * count.
     */
    private fun getDistricts(units: List<UnitModel>): List<DistrictModel> {
        val allDistricts = ArrayList<DistrictModel>()

        units.forEach {
            if (it.districtId != null && !it.districtName.isNullOrEmpty() && allDistricts.none { district -> district.id == it.districtId }) {
                allDistricts.add(DistrictModel(it.districtId, it.districtName))
            }
        }

        return allDistricts.sortedBy { it.name }
    }

}
