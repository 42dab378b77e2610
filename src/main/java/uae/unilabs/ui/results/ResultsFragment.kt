/*
 * Shows a user's exam results in a paged list, and switches between loading, content, error,
 * login, verification and empty states through three nested view flippers. When the view is
 * created, it shows the loading state and asks the presenter for specialties; after that, the
 * presenter drives the screen through the view callbacks. A first page replaces the backing list
 * and builds a fresh adapter and load-more scroll listener, while later pages are appended to that
 * same list. Retry buttons and pull-to-refresh request the first page again, and tapping a result
 * logs an analytics event and opens its details.
 */
package uae.unilabs.ui.results

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_results.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.login.LoginActivity
import uae.unilabs.ui.notifications.NotificationsActivity
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.ui.results.details.ResultDetailsActivity
import uae.unilabs.utils.Constants
import uae.unilabs.utils.RecyclerViewLoadMoreListener
import uae.unilabs.utils.extension.setCustomerSupportActionOnErrorView
import uae.unilabs.utils.extension.showChildAtIndex

class ResultsFragment :
    BaseFragment<ResultsContract.View, ResultsContract.Presenter>(),
    ResultsContract.View {

    /**
     * The list handed to the adapter. A first-page result replaces it with a copy, and later pages
     * append to it.
     */
    private var userExamResults: ArrayList<ExamResultModel> = arrayListOf()
    /**
     * Stays null until the first page arrives, so calls made through it before then do nothing.
     */
    private var adapter: ResultsListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View? =
        inflater.inflate(R.layout.fragment_results, container, false)

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
        changeLoadingVisibility(true)
        presenter?.retrieveSpecialties()
    }

    override fun onDestroyView() {
        // Removes the load-more listener before the view goes away, because that anonymous
        // listener belongs to this fragment and holds it and its adapter.
        examResultsList.clearOnScrollListeners()
        super.onDestroyView()
    }

    override fun createPresenter(): ResultsContract.Presenter {
        // Koin resolves the presenter lazily with this fragment as its parameter, and reading it
        // on return forces that resolution at once.
        val presenter: ResultsPresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun onExamResultsReceived(results: List<ExamResultModel>) {
        userExamResults = ArrayList(results)

        // Drops the previous load-more listener, so that each first-page load leaves exactly one
        // listener once configureRecyclerView adds a new one.
        examResultsList.clearOnScrollListeners()
        adapter = ResultsListAdapter(userExamResults) { result ->
            logEvent(
                Constants.Firebase.EVENT_OPEN_EXAM_RESULT,
                Constants.Firebase.AnalyticsCategory.EXAM,
                result.specialtyName.takeUnless { it.isNullOrEmpty() } ?: context?.getString(R.string.exam_result_default_specialty).orEmpty()
            )
            startActivity(ResultDetailsActivity.getIntent(requireContext(), result))
        }
        examResultsList.adapter = adapter
        configureRecyclerView()
    }

    override fun onMoreExamResultsReceived(results: List<ExamResultModel>) {
        // Hides the footer spinner that onLoadMore showed.
        showMoreResultsRequestLoading(false)
        // Appends to the list the adapter holds and tells the adapter about the new rows.
        userExamResults.addAll(results)
        // The start index is the old size: with 10 rows shown and 5 new ones, the list grows to 15
        // and rows 10 to 14 are reported as inserted.
        adapter?.notifyItemRangeInserted(userExamResults.size - results.size, results.size)
    }

    override fun showContent() {
        mainViewFlipper.showChildAtIndex(MAIN_CONTENT_INDEX)
    }

    override fun changeLoadingVisibility(show: Boolean) {
        mainViewFlipper.showChildAtIndex(MAIN_LOADING_INDEX)
    }

    override fun showInnerContent() {
        innerViewFlipper.showChildAtIndex(RESULTS_INNER_CONTENT_INDEX)
    }

    override fun handleNoInternetConnectionError() {
        innerViewFlipper.showChildAtIndex(RESULTS_NETWORK_ERROR_VIEW_INDEX)
    }

    override fun showUserNotLoggedInView() {
        innerViewFlipper.showChildAtIndex(RESULTS_NOT_LOGGED_IN_VIEW_INDEX)
    }

    override fun showUserNotVerifiedView() {
        innerViewFlipper.showChildAtIndex(RESULTS_NOT_VERIFIED_VIEW_INDEX)
    }

    override fun handleError(exception: RetrofitException?) {
        innerViewFlipper.showChildAtIndex(RESULTS_GENERIC_ERROR_VIEW_INDEX)
    }

    override fun showResultsList() {
        // Stops any pull-to-refresh spinner before switching to the list; showEmptyListView does
        // the same before the empty view.
        refreshLayout.isRefreshing = false
        contentViewFlipper.showChildAtIndex(RESULTS_CONTENT_INDEX)
    }

    override fun showEmptyListView() {
        refreshLayout.isRefreshing = false
        contentViewFlipper.showChildAtIndex(RESULTS_INNER_EMPTY_VIEW_INDEX)
    }

    override fun changeNotificationsIconVisibility(isVisible: Boolean) {
        notificationsIcon.isEnabled = isVisible
        // When hidden, the icon is also disabled and reset to the plain notifications image, and
        // INVISIBLE keeps its layout space, unlike GONE.
        notificationsIcon.visibility = if (isVisible) View.VISIBLE else {
            notificationsIcon.setImageResource(R.drawable.ic_notifications)
            View.INVISIBLE
        }
    }

    override fun updateExamName(examResult: ExamResultModel) {
        adapter?.updateExamName(examResult)
    }

    override fun changeNotificationsIcon(hasNewNotifications: Boolean) {
        notificationsIcon.setImageResource(if (hasNewNotifications) R.drawable.ic_notifications_active else R.drawable.ic_notifications)
    }

    override fun scrollViewToTop() {
        // Scrolls only while the inner flipper shows the results content, so nothing happens over
        // the error, login or verification views.
        if (innerViewFlipper.displayedChild == RESULTS_INNER_CONTENT_INDEX) {
            examResultsList.smoothScrollToPosition(0)
            // Expands the app bar with animation, so that the header shows again along with the
            // first row.
            appBarLayout.setExpanded(true, true)
        }
    }

    override fun setScreenName(): String = SCREEN_NAME

    private fun setupUI() {
        context?.let { it.setCustomerSupportActionOnErrorView(errorView, R.color.yellow) }

        // The generic and network error views retry the same way: they show the loading state and
        // request the first page again.
        errorView.setOnButtonClickListener {
            changeLoadingVisibility(true)
            requestResults()
        }

        networkErrorView.setOnButtonClickListener {
            changeLoadingVisibility(true)
            requestResults()
        }

        // Users who are not logged in are sent to login, and unverified users are sent to customer
        // support.
        notLoggedInView.setOnButtonClickListener {
            startActivity(LoginActivity.getIntent(requireContext()))
        }

        notVerifiedView.setOnButtonClickListener {
            startActivity(CustomerSupportActivity.getIntent(requireContext()))
        }

        // Pull-to-refresh reloads the first page, and showResultsList or showEmptyListView clears
        // the spinner.
        refreshLayout.setOnRefreshListener {
            requestResults()
        }

        notificationsIcon.setOnClickListener {
            logEvent(Constants.Firebase.EVENT_OPEN_NOTIFICATIONS_SCREEN, Constants.Firebase.AnalyticsCategory.NAVIGATION)
            startActivity(NotificationsActivity.getIntent(requireContext()))
        }
    }

    private fun configureRecyclerView() {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        examResultsList.layoutManager = layoutManager
        examResultsList.adapter = adapter
        // Asks for the next page when the list is scrolled near its end; the adapter blocks further
        // requests until the footer's hide animation ends.
        examResultsList.addOnScrollListener(object : RecyclerViewLoadMoreListener(layoutManager, adapter) {
            override fun onLoadMore() {
                // Blocks further load-more triggers until the adapter allows them again, so that
                // one scroll does not send several next-page requests.
                adapter?.changeCanLoadState(false)
                showMoreResultsRequestLoading(true)
                presenter?.loadUserExamResults(true)
            }
        })
    }

    private fun requestResults() {
        presenter?.loadUserExamResults(false)
    }

    private fun showMoreResultsRequestLoading(show: Boolean) {
        // Posting puts the footer change on the list's message queue, so it runs after the current
        // scroll callback or layout pass rather than during it, when RecyclerView does not allow
        // adapter changes.
        examResultsList.post {
            adapter?.showLoading(show)
        }
    }

    companion object {
        val TAG = "ResultsFragment"

        /**
         * Each index must match the child order of its flipper in the layout: the main flipper
         * holds content and loading, the inner flipper holds content and the four state views, and
         * the content flipper holds the list and the empty view.
         */
        private const val MAIN_CONTENT_INDEX = 0
        private const val MAIN_LOADING_INDEX = 1

        // Inner Results Index
        private const val RESULTS_INNER_CONTENT_INDEX = 0
        private const val RESULTS_NETWORK_ERROR_VIEW_INDEX = 1
        private const val RESULTS_NOT_LOGGED_IN_VIEW_INDEX = 2
        private const val RESULTS_NOT_VERIFIED_VIEW_INDEX = 3
        private const val RESULTS_GENERIC_ERROR_VIEW_INDEX = 4

        // Results List Index
        private const val RESULTS_CONTENT_INDEX = 0
        private const val RESULTS_INNER_EMPTY_VIEW_INDEX = 1

        /**
         * Returned by setScreenName.
         */
        private const val SCREEN_NAME = "ExamResultsScreen"

        fun newInstance(): ResultsFragment = ResultsFragment()
    }
}
