/*
 * Shows the user's exams as a list grouped under status headers, with loading, error, empty, login
 * and verification states on nested view flippers. After the view is created the fragment asks the
 * presenter for specialties, and the presenter calls back into the View methods to switch flipper
 * children and deliver exams. A first page from onExamsReceived rebuilds the grouped list and
 * creates a new adapter. Later pages from onMoreExamsReceived are merged into the same userExams
 * list that the adapter displays. Paging starts from a scroll listener, which locks further loads
 * and shows a footer spinner while a page is being requested.
 */
package uae.unilabs.ui.exams

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.SelectedExamEvent
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.exams.details.ExamDetailsActivity
import uae.unilabs.ui.exams.request.RequestExamActivity
import uae.unilabs.ui.login.LoginActivity
import uae.unilabs.ui.notifications.NotificationsActivity
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.utils.Constants
import uae.unilabs.utils.RecyclerViewLoadMoreListener
import uae.unilabs.utils.extension.setCustomerSupportActionOnErrorView
import uae.unilabs.utils.extension.showChildAtIndex
import uae.unilabs.views.AnimatedViewFlipper
import uae.unilabs.views.ErrorView
import uae.unilabs.views.ToolbarIconView

class ExamsFragment : BaseFragment<ExamsContract.View, ExamsContract.Presenter>(), ExamsContract.View {

    /**
     * Flat list of header and exam rows shared with the adapter. convertReceivedExams changes it
     * in place, so it must stay the instance the current adapter was built on until the next full
     * reload replaces both.
     */
    private var userExams: ArrayList<RecyclerViewItem> = arrayListOf()
    private var adapter: ExamsListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_exams, container, false)
    }

    /**
     * Click listeners are wired before the first request, so the retry, login and support buttons
     * work as soon as any state view appears.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
        changeLoadingVisibility(true)
        presenter?.retrieveSpecialties()
    }

    override fun onDestroyView() {
        // Removes the load-more listener while the view still exists, so it cannot start a page
        // request against a view that is being torn down.
        view!!.findViewById<RecyclerView>(R.id.examsList).clearOnScrollListeners()
        super.onDestroyView()
    }

    override fun setScreenName(): String = SCREEN_NAME

    override fun createPresenter(): ExamsContract.Presenter {
        // Koin resolves the presenter lazily when the delegate is read below, passing this
        // fragment as its parameter.
        val presenter: ExamsPresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun onExamsReceived(exams: List<ExamBody>) {
        // A full reload starts from a fresh list, so headers and rows from earlier pages are
        // dropped. The list is filled before the new adapter is built, so that adapter receives it
        // complete.
        userExams = arrayListOf()
        convertReceivedExams(exams)
        // Drops the previous load-more listener, which refers to the old adapter;
        // configureRecyclerView adds a new one for the new adapter.
        view!!.findViewById<RecyclerView>(R.id.examsList).clearOnScrollListeners()
        adapter = ExamsListAdapter(userExams, { exam ->
            logEvent(EVENT_VIEW_EXAM_DETAILS, Constants.Firebase.AnalyticsCategory.SCHEDULE_EXAM,
                if (!exam.examName.isNullOrEmpty()) exam.examName else context?.getString(R.string.exams_item_default_name) ?: "")
            // The selected exam travels over the bus rather than in the intent, and it is
            // published before the details screen is started.
            RxBus.publish(SelectedExamEvent(exam))
            startActivity(ExamDetailsActivity.getIntent(requireContext()))
        })
        configureRecyclerView()
    }

    override fun onMoreExamsReceived(exams: List<ExamBody>) {
        // Hides the footer spinner that onLoadMore showed, then merges the page into its groups.
        showMoreExamsRequestLoading(false)
        convertReceivedExams(exams)
    }

    override fun showContent() {
        view!!.findViewById<AnimatedViewFlipper>(R.id.mainViewFlipper).showChildAtIndex(MAIN_CONTENT_INDEX)
    }

    override fun changeLoadingVisibility(show: Boolean) {
        view!!.findViewById<AnimatedViewFlipper>(R.id.mainViewFlipper).showChildAtIndex(MAIN_LOADING_INDEX)
    }

    override fun showInnerContent() {
        view!!.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper).showChildAtIndex(EXAMS_INNER_CONTENT_INDEX)
    }

    override fun handleNoInternetConnectionError() {
        view!!.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper).showChildAtIndex(EXAMS_NETWORK_ERROR_VIEW_INDEX)
    }

    override fun showUserNotLoggedInView() {
        view!!.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper).showChildAtIndex(EXAMS_NOT_LOGGED_IN_VIEW_INDEX)
    }

    override fun showUserNotVerifiedView() {
        view!!.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper).showChildAtIndex(EXAMS_NOT_VERIFIED_VIEW_INDEX)
    }

    override fun handleError(exception: RetrofitException?) {
        view!!.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper).showChildAtIndex(EXAMS_GENERIC_ERROR_VIEW_INDEX)
    }

    override fun showExamsList() {
        // Stops the pull-to-refresh spinner once a result arrives, whether it is a list or the
        // empty view below.
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        view!!.findViewById<AnimatedViewFlipper>(R.id.contentViewFlipper).showChildAtIndex(EXAMS_CONTENT_INDEX)
    }

    override fun showEmptyListView() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        view!!.findViewById<AnimatedViewFlipper>(R.id.contentViewFlipper).showChildAtIndex(EXAMS_INNER_EMPTY_VIEW_INDEX)
    }

    override fun changeNotificationsIconVisibility(isVisible: Boolean) {
        // Hiding also disables clicks and resets the image to ic_notifications, so the icon is
        // shown again later without the active state.
        view!!.findViewById<ToolbarIconView>(R.id.notificationsIcon).isEnabled = isVisible
        view!!.findViewById<ToolbarIconView>(R.id.notificationsIcon).visibility = if (isVisible) {
            View.VISIBLE
        } else {
            view!!.findViewById<ToolbarIconView>(R.id.notificationsIcon).setImageResource(R.drawable.ic_notifications)
            View.INVISIBLE
        }
    }

    override fun changeNotificationsIcon(hasNewNotifications: Boolean) {
        view!!.findViewById<ToolbarIconView>(R.id.notificationsIcon).setImageResource(if (hasNewNotifications) R.drawable.ic_notifications_active else R.drawable.ic_notifications)
    }

    override fun scrollViewToTop() {
        // Scrolling only applies while the inner flipper shows content; the error and login views
        // have no list to scroll.
        if (view!!.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper).displayedChild == EXAMS_INNER_CONTENT_INDEX) {
            view!!.findViewById<RecyclerView>(R.id.examsList).smoothScrollToPosition(0)
            view!!.findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, true)
        }
    }

    private fun setupUI() {
        view!!.findViewById<ErrorView>(R.id.emptyView).setOnButtonClickListener {
            goToRequestAppointmentScreen()
        }
        context.setCustomerSupportActionOnErrorView(view!!.findViewById<ErrorView>(R.id.errorView))
        view!!.findViewById<ImageView>(R.id.addExam).setOnClickListener{
            goToRequestAppointmentScreen()
        }
        // Retrying from either error view shows the full-screen loading state and reloads the
        // first page, not the next one.
        view!!.findViewById<ErrorView>(R.id.errorView).setOnButtonClickListener {
            changeLoadingVisibility(true)
            requestExams()
        }
        view!!.findViewById<ErrorView>(R.id.networkErrorView).setOnButtonClickListener {
            changeLoadingVisibility(true)
            requestExams()
        }
        view!!.findViewById<ErrorView>(R.id.notLoggedInView).setOnButtonClickListener {
            startActivity(LoginActivity.getIntent(requireContext()))
        }
        view!!.findViewById<ErrorView>(R.id.notVerifiedView).setOnButtonClickListener {
            startActivity(CustomerSupportActivity.getIntent(requireContext()))
        }
        // Pull-to-refresh reloads the first page without switching to the full-screen loading
        // child, so the current list stays visible under the spinner.
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            requestExams()
        }
        view!!.findViewById<ToolbarIconView>(R.id.notificationsIcon).setOnClickListener {
            logEvent(EVENT_OPEN_NOTIFICATIONS, Constants.Firebase.AnalyticsCategory.NAVIGATION)
            startActivity(NotificationsActivity.getIntent(requireContext()))
        }
    }

    private fun configureRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.examsList).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.examsList).adapter = adapter
        // Asks for the next page when the list is scrolled near its end; the adapter blocks further
        // requests until the footer's hide animation ends.
        view!!.findViewById<RecyclerView>(R.id.examsList).addOnScrollListener(object : RecyclerViewLoadMoreListener(layoutManager, adapter) {
            override fun onLoadMore() {
                // Locks paging first, so repeated scroll events cannot queue duplicate page
                // requests while this one is pending.
                adapter?.changeCanLoadState(false)
                showMoreExamsRequestLoading(true)
                // true selects the next-page request; requestExams passes false for a fresh first
                // page.
                presenter?.loadUserExams(true)
            }
        })
    }

    private fun requestExams() {
        presenter?.loadUserExams(false)
    }

    private fun goToRequestAppointmentScreen() {
        logEvent(EVENT_SCHEDULE_EXAM, Constants.Firebase.AnalyticsCategory.SCHEDULE_EXAM)
        startActivity(RequestExamActivity.getIntent(requireContext(), null, screenName))
    }

    private fun showMoreExamsRequestLoading(show: Boolean) {
        // Posting delays the adapter change until the RecyclerView's current pass ends. onLoadMore
        // runs inside a scroll callback, where RecyclerView does not allow adapter updates.
        view!!.findViewById<RecyclerView>(R.id.examsList).post {
            adapter?.showLoading(show)
        }
    }

    // Groups the exams by status under header items, ordered by ExamListOrder
    private fun convertReceivedExams(exams: List<ExamBody>) {
        // Holds one representative exam per distinct status, in first-seen order; each entry then
        // becomes one header group.
        val statuses = ArrayList<ExamBody>()
        exams.forEach { exam ->
            if (statuses.filter { it.status == exam.status }.isEmpty())
                statuses.add(exam)
        }
        statuses.forEach { status ->
            val headerTitle = getString(status.statusStringResId)
            // A header with the same title means the group already exists from an earlier page, so
            // only its exams are appended.
            var headerIndex = userExams.indexOfFirst { it.content as? String == headerTitle }
            val statusItems = exams.filter { it.status == status.status }
            if (headerIndex == -1) {
                // Placement follows the enum order of headerOfExam. The first order always goes to
                // the top and the last always goes to the bottom. A middle order goes just before
                // the next later group already present, or at the end if there is none. Example:
                // if a later group's first exam sits at index 5, then nextGroupExamIndex - 1 is 4,
                // which is that group's header, so the new header and its rows go in ahead of it.
                var index = when (status.headerOfExam.ordinal) {
                    0 -> 0
                    ExamBody.ExamListOrder.values().size - 1 -> userExams.size
                    else -> run {
                        // insert before the header of the next group already in the list
                        (status.headerOfExam.ordinal + 1 until ExamBody.ExamListOrder.values().size).forEach {
                            val nextGroupExamIndex = userExams.indexOfFirst { item -> (item.content as? ExamBody)?.headerOfExam == ExamBody.ExamListOrder.values()[it] }
                            if (nextGroupExamIndex != -1) return@run nextGroupExamIndex - 1
                        }
                        userExams.size
                    }
                }
                userExams.add(index, RecyclerViewItem(getString(status.statusStringResId), RecyclerViewItem.Type.HEADER))
                // The pre-increment moves index past the new header, so the exams start right
                // after it. The notify call below then starts at index - 1 to cover the header
                // plus its rows.
                userExams.addAll(++index, statusItems.map { exam ->
                    RecyclerViewItem(exam, RecyclerViewItem.Type.CONTENT)
                })
                adapter?.notifyItemRangeInserted(index - 1, statusItems.size + 1)
            } else {
                // Appends after the last exam that shares this group's headerOfExam. The
                // pre-increment turns that last position into the insertion point; for example, a
                // last exam at 7 gives an insertion at 8.
                headerIndex = userExams.indexOfLast { (it.content as? ExamBody)?.headerOfExam == status.headerOfExam }
                userExams.addAll(++headerIndex, statusItems.map { exam ->
                    RecyclerViewItem(exam, RecyclerViewItem.Type.CONTENT)
                })
                adapter?.notifyItemRangeInserted(headerIndex, statusItems.size)
            }
        }
    }

    companion object {

        val TAG = "ExamsFragment"

        private const val SCREEN_NAME = "ExamsListScreen"

        private const val EVENT_SCHEDULE_EXAM = "ScheduleExam"

        private const val EVENT_OPEN_NOTIFICATIONS = "OpenNotificationsScreen"

        private const val EVENT_VIEW_EXAM_DETAILS = "OpenScheduledExam"

        /**
         * Children of mainViewFlipper: the content or the full-screen loading view.
         */
        private const val MAIN_CONTENT_INDEX = 0

        private const val MAIN_LOADING_INDEX = 1

        /**
         * contentViewFlipper uses 0 for the list and 1 for the empty view. innerViewFlipper uses 0
         * for content, 1 for network error, 2 for not logged in, 3 for not verified and 4 for the
         * generic error. Equal numbers here therefore refer to different flippers.
         */
        private const val EXAMS_CONTENT_INDEX = 0

        private const val EXAMS_GENERIC_ERROR_VIEW_INDEX = 4

        private const val EXAMS_NETWORK_ERROR_VIEW_INDEX = 1

        private const val EXAMS_INNER_EMPTY_VIEW_INDEX = 1

        private const val EXAMS_INNER_CONTENT_INDEX = 0

        private const val EXAMS_NOT_LOGGED_IN_VIEW_INDEX = 2

        private const val EXAMS_NOT_VERIFIED_VIEW_INDEX = 3

        fun newInstance() = ExamsFragment()
    }
}
