/*
 * Defines the exams screen contract: the presenter loads specialties and then pages of exams, and
 * reports back through View callbacks for results, empty list, not-logged-in and not-verified
 * states, and changes to the notification icon.
 */
package uae.unilabs.ui.exams

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.ExamBody

interface ExamsContract {
    interface View : BaseContract.View {
        fun onExamsReceived(exams: List<ExamBody>)
        fun onMoreExamsReceived(exams: List<ExamBody>)
        fun showUserNotLoggedInView()
        fun showUserNotVerifiedView()
        fun showEmptyListView()
        fun changeNotificationsIcon(hasNewNotifications: Boolean)
        fun showContent()
        fun showInnerContent()
        fun showExamsList()
        fun scrollViewToTop()
        fun changeNotificationsIconVisibility(isVisible: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun retrieveSpecialties()
        fun loadUserExams(nextPage: Boolean)
    }
}
