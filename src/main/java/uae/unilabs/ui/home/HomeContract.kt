/*
 * Defines how the home screen and its presenter talk to each other. The presenter calls the view
 * methods to switch between loading, content and logged-out states, and to push exams, results,
 * notification state, session changes and renamed exams. The view calls the presenter methods for
 * user info, specialties, navigation and the schedule-exam check.
 */
package uae.unilabs.ui.home

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.utils.Constants

interface HomeContract {

    interface View : BaseContract.View {
        fun showLoading()
        fun showContent()
        fun showNotLoggedInView()
        fun showInnerContent()
        fun scrollViewToTop()
        fun onHomeItemsLoaded(exams: List<ExamBody>, results: List<ExamResultModel>)
        fun changeNotificationsIcon(hasNewNotifications: Boolean)
        fun changeNotificationsIconVisibility(isVisible: Boolean)
        fun onUserSessionChanged(user: UserModel?)
        fun onScheduleExamStatusRetrieved(loggedInAndVerified: Boolean)
        fun updateExamName(examResult: ExamResultModel)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun getUserInformation()
        fun retrieveSpecialties()
        fun onNavigateActionClicked(navigation: Constants.Navigation)
        fun checkIfCanScheduleExam()
    }

}
