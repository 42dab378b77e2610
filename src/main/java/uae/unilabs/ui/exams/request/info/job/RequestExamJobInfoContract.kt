/*
 * Declares the contract for the job information step, where the presenter either stores job title
 * and company and moves on, or submits a full exam, while the view fits its form to a unit type
 * and shows a country list.
 */
package uae.unilabs.ui.exams.request.info.job

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.ExamBody
import uae.unilabs.utils.Constants

interface RequestExamJobInfoContract {

    /**
     * Handles View interactions.
     */
    interface View: BaseContract.View {

        fun updateFormFields(unitType: Constants.UnitType)

        fun onExamSuccessfullyRequested()

        fun onCountriesRetrieved(listOfCountries: List<CountryModel>)
   }

    /**
     * Handles Model interactions from View.
     */
    interface Presenter: BaseContract.Presenter<View> {

        fun sendStepAction(stepAction: Constants.StepAction)

        fun updateExamInformation(jobTitle: String, companyName: String)

        fun requestExam(examInfo: ExamBody)
    }
}
