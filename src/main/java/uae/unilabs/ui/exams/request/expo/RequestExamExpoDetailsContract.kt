/*
 * Declares the view and presenter contract for the expo details step of an exam request, where the
 * presenter submits the expo answers, moves between steps and tells the view when submission
 * succeeded.
 */
package uae.unilabs.ui.exams.request.expo

import uae.unilabs.base.BaseContract
import uae.unilabs.utils.Constants

interface RequestExamExpoDetailsContract {

    /**
     * Handles View interactions.
     */
    interface View: BaseContract.View {

        fun onExamSuccessfullyRequested()
    }

    /**
     * Handles Model interactions from View.
     */
    interface Presenter: BaseContract.Presenter<View> {

        /**
         * ticketType and ticketNumber may be null, while the other three answers are required
         * strings.
         */
        fun requestExam(visitedExpo: String, livingInExpo: String, testingPurpose: String, ticketType: String?, ticketNumber: String?)

        fun returnToPreviousPage()

        fun sendStepAction(stepAction: Constants.StepAction)
    }
}
