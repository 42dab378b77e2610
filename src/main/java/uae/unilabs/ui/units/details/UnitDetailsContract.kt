/*
 * Declares what the unit details screen and its presenter exchange. The presenter loads one unit
 * by id, the exam-scheduling status and the specialties, and records favorite and exam-unit
 * choices. It reports every result back through the View callbacks, including pushed notification
 * messages.
 */
package uae.unilabs.ui.units.details

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.model.UnitModel

interface UnitDetailsContract {

    interface View : BaseContract.View {

        fun showContent()
        fun onUnitDetailsReceived(unit: UnitModel, isUserLoggedIn: Boolean, isFavoriteUnit: Boolean)
        fun onScheduleExamStatusRetrieved(loggedInAndVerified: Boolean)
        fun onNotificationMessageReceived(notification: NotificationMessageModel)
        fun onSpecialtiesRetrieved(specialties: List<SpecialtyModel>)
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun getUnitDetails(unitId: Int)
        fun checkIfCanScheduleExam()
        fun confirmUnitSelectionForExam(selectedUnit: UnitModel?)
        fun updateFavoriteState(unit: UnitModel, favorite: Boolean)
        fun retrieveSpecialties()
    }
}
