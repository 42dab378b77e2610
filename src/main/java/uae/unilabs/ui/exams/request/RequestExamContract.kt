/*
 * Lets the exam request screen's presenter pass navigation step actions to its view.
 */
package uae.unilabs.ui.exams.request

import uae.unilabs.base.BaseContract
import uae.unilabs.utils.Constants

interface RequestExamContract {

    interface View : BaseContract.View {

        // region 'Navigation'
        fun onStepActionReceived(stepAction: Constants.StepAction)
        // endregion
    }

    interface Presenter : BaseContract.Presenter<View>
}
