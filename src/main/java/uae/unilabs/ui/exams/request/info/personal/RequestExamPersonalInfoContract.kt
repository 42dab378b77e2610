package uae.unilabs.ui.exams.request.info.personal

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.utils.Constants

/**
 * Contract for the personal-information step of the exam request flow. The presenter holds the
 * exam being built and the unit type chosen in an earlier step, and the view renders the form and
 * the countries list.
 */
interface RequestExamPersonalInfoContract {

    /**
     * Callbacks the presenter makes on the main thread, so implementations may touch widgets
     * directly.
     */
    interface View : BaseContract.View {

        /**
         * Method invoked to display the user information.
         *
         * @param loggedUser user friendly object.
         */
        fun showUserInformation(loggedUser: UserModel)

        /**
         * Method invoked when the countries has been successfully received.
         *
         * @param listOfCountries list of available countries.
         */
        fun onCountriesRetrieved(listOfCountries: List<CountryModel>)

        /**
         * Method invoked when the exam has been successfully requested.
         */
        fun onExamSuccessfullyRequested()

        /**
         * Method invoked to update form fields accordingly to unit type.
         *
         * @param unitType unit type object.
         */
        fun updateFormFields(unitType: Constants.UnitType)
    }

    /**
     * Both requestExam and updateExamInformation assume an exam has already arrived through the
     * schedule event. Calling either one before that throws.
     */
    interface Presenter : BaseContract.Presenter<View> {

        /**
         * Method used to retrieve necessary information to display at view.
         */
        fun loadUserInformation()

        /**
         * Method used to request an exam
         *
         * @param name request name
         * @param surname request surname
         * @param nationality selected nationality country if any
         */
        fun requestExam(name: String, surname: String, nationality: String)

        /**
         * Method used to update the exam information
         *
         * @param name request name
         * @param surname request surname
         * @param nationality selected nationality country if any
         * @param residency selected residency if any
         * @param address address object if any
         * @param countryAddress selected country if any
         * @param cityAddress selected city if any
         */
        fun updateExamInformation(
            name: String,
            surname: String,
            nationality: String,
            residency: String,
            address: String?,
            countryAddress: String?,
            cityAddress: String?
        )

        /**
         * Method used to send a step action to current event
         *
         * @param stepAction event object.
         */
        fun sendStepAction(stepAction: Constants.StepAction)

    }
}
