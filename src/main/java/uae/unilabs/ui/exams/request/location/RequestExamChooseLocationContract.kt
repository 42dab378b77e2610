package uae.unilabs.ui.exams.request.location

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.ExamTypeModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.utils.Constants

/**
 * Contract for the location step, where the unit, the exam type and the preferred date are chosen.
 */
interface RequestExamChooseLocationContract {

    /**
     * The view swaps between loading and content through showLoading and showContent, and receives
     * exam types separately after a unit is picked.
     */
    interface View : BaseContract.View {

        /**
         * Method invoked when initial information is ready to be displayed.
         *
         * @param user with information to display.
         */
        fun displayInformation(user: UserModel)

        /**
         * Method invoked when a list of available exam type has been successfully retrieved.
         *
         * @param examTypes to be visualized.
         */
        fun onExamTypesRetrieved(examTypes: List<ExamTypeModel>)

        /**
         * Method invoked when the exam has been successfully requested.
         */
        fun onExamSuccessfullyRequested()

        /**
         * Method invoked to display content view.
         */
        fun showContent()

        /**
         * Method invoked to display loading view.
         */
        fun showLoading()

        /**
         * Method invoked when the unit and the unit type has been successfully changed.
         *
         * @param unit model object.
         * @param unitType object.
         */
        fun onUnitInformationUpdated(unit: UnitModel?, unitType: Constants.UnitType)

        /**
         * Method invoked when the countries has been successfully received.
         *
         * @param listOfCountries list of available countries.
         */
        fun onCountriesRetrieved(listOfCountries: List<CountryModel>)
    }

    /**
     * The unit and exam type fields travel as ids. nationalityCountryId and prefDate are plain
     * strings, and the empty case for an optional date is left to the implementation.
     */
    interface Presenter : BaseContract.Presenter<View> {

        /**
         * Method used to request an exam.
         *
         * @param unitId unit id.
         * @param examTypeId of the selected exam type.
         * @param nationalityCountryId of the selected nationality country.
         * @param prefDate if any.
         */
        fun requestExam(unitId: Int, examTypeId: String,
                        nationalityCountryId: String, prefDate: String)

        /**
         * Method used to update the current exam information.
         *
         * @param unitType identifier object.
         * @param unitId unit id.
         * @param examTypeId of the selected exam type.
         * @param prefDate if any.
         * @param expoStaffMember expo staff member value.
         */
        fun updateExamInformation(unitType: Constants.UnitType, unitId: Int, examTypeId: String,
                                  prefDate: String, expoStaffMember: String?)

        /**
         * Method used to retrieve exam types for pick a new unit.
         *
         * @param unitId unique identifier.
         */
        fun getExamTypes(unitId: Int)

        /**
         * This method is used to load information based on the drive through and not drive through
         * options.
         *
         * @param selectedUnit object.
         */
        fun loadInformation(selectedUnit: UnitModel?)

        /**
         * Method used to send a step action to current event
         *
         * @param stepAction event object.
         */
        fun sendStepAction(stepAction: Constants.StepAction)
    }
}
