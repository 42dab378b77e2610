/*
 * Pairs the exam results view, which switches screen states and receives pages of results, with a
 * presenter that is asked to load pages and fetch specialties.
 */
package uae.unilabs.ui.results

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.ExamResultModel

interface ResultsContract {

    interface View : BaseContract.View {
        fun onExamResultsReceived(results: List<ExamResultModel>)
        fun onMoreExamResultsReceived(results: List<ExamResultModel>)
        fun showInnerContent()
        fun showUserNotLoggedInView()
        fun showUserNotVerifiedView()
        fun showContent()
        fun showResultsList()
        fun showEmptyListView()
        fun changeNotificationsIconVisibility(isVisible: Boolean)
        fun updateExamName(examResult: ExamResultModel)
        fun changeNotificationsIcon(hasNewNotifications: Boolean)
        fun scrollViewToTop()
    }

    interface Presenter : BaseContract.Presenter<ResultsContract.View> {
        /**
         * The fragment passes false for the first page, for retries and for pull-to-refresh, and
         * true when the list scrolls near its end.
         */
        fun loadUserExamResults(nextPage: Boolean)
        fun retrieveSpecialties()
    }
}
