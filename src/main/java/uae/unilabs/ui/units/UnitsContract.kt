/*
 * MVP contract for the units screen. The presenter loads specialties, districts and units and
 * hands each list to its View callback. Whether location permission was already asked makes a
 * round trip: checkIfLocationPermissionWasAsked ends in onLocationPermissionAskedStateReceived,
 * and updateLocationPermissionAskedState records it.
 */
package uae.unilabs.ui.units

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.DistrictModel
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.utils.Constants

interface UnitsContract {
    interface View : BaseContract.View {
        fun showInnerContent()
        fun onSpecialtiesRetrieved(specialties: List<SpecialtyModel>)
        fun onDistrictsRetrieved(districts: List<DistrictModel>)
        /**
         * favoriteUnit is null when no favorite unit is given.
         */
        fun onUnitsRetrieved(units: List<UnitModel>, favoriteUnit: UnitModel?)
        fun showContent()
        fun showEmptyListView()
        fun onLocationPermissionAskedStateReceived(wasAsked: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun retrieveUnitInformation()
        fun checkIfLocationPermissionWasAsked()
        fun updateLocationPermissionAskedState()
        fun onUnitSelected(unit: UnitModel, selectionMode: Constants.UnitSelectionMode)
    }
}
