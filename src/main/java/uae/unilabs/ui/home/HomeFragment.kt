/*
 * Runs the home screen: shortcut actions, up to three exams and three results, and the switching
 * between loading, content, error and logged-out states. onViewCreated wires the listeners, shows
 * the loading child and asks the presenter for the user and the specialties. The presenter then
 * answers through the view callbacks such as onUserSessionChanged, onHomeItemsLoaded, showContent
 * and the error handlers. Two flippers carry the state: mainViewFlipper swaps content against
 * loading, and innerViewFlipper picks content, logged-out, network error or generic error. The
 * listeners registered in setupUI are removed again in onDestroyView.
 */
package uae.unilabs.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.fragment_home.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.SelectedExamEvent
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.HomeActionModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.exams.details.ExamDetailsActivity
import uae.unilabs.ui.exams.request.RequestExamActivity
import uae.unilabs.ui.login.LoginActivity
import uae.unilabs.ui.notifications.NotificationsActivity
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.ui.results.details.ResultDetailsActivity
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.setCustomerSupportActionOnErrorView
import uae.unilabs.utils.extension.showChildAtIndex
import uae.unilabs.views.ExamResultView
import uae.unilabs.views.ExamView

/**
 * Fragment displaying recent items such as appointments and results.
 */
class HomeFragment :
        BaseFragment<HomeContract.View, HomeContract.Presenter>(),
        HomeContract.View,
        AppBarLayout.OnOffsetChangedListener {

    companion object {

        val TAG = "HomeFragment"

        fun newInstance() = HomeFragment()

        /**
         * These indices must match the order of actionList in configureHomeActions (exams,
         * results, map, support), not the order they are declared here; reordering that list means
         * renumbering these.
         */
        private const val HOME_ACTION_SCHEDULE_EXAM_INDEX = 0
        private const val HOME_ACTION_CUSTOMER_SUPPORT_INDEX = 3
        private const val HOME_ACTION_RESULTS_INDEX = 1
        private const val HOME_ACTION_MAP_INDEX = 2

        /**
         * Child positions inside mainViewFlipper.
         */
        private const val MAIN_CONTENT_INDEX = 0
        private const val MAIN_LOADING_INDEX = 1

        /**
         * Child positions inside innerViewFlipper.
         */
        private const val HOME_CONTENT_INDEX = 0
        private const val HOME_USER_NOT_LOGGED_IN_VIEW_INDEX = 1
        private const val HOME_NETWORK_ERROR_VIEW_INDEX = 2
        private const val HOME_GENERIC_ERROR_VIEW_INDEX = 3

        private const val SCREEN_NAME = "HomeScreen"

        /**
         * Analytics event names logged under the HOMEPAGE category when the matching shortcut is
         * tapped.
         */
        private const val EVENT_SELECT_SHORTCUT_SCHEDULE_EXAMS = "SelectShortcutScheduleExams"
        private const val EVENT_SELECT_SHORTCUT_OPEN_LOCATIONS = "SelectShortcutOpenLocations"
        private const val EVENT_SELECT_SHORTCUT_CUSTOMER_SUPPORT = "SelectShortcutCustomerSupport"
        private const val EVENT_SELECT_SHORTCUT_VIEW_RESULTS = "SelectShortcutViewResults"

    }

    /**
     * Results currently on screen. convertExamResults replaces it and updateExamName patches it,
     * so result click handlers read the latest model by index.
     */
    private var examResults = arrayListOf<ExamResultModel>()

    override fun createPresenter(): HomeContract.Presenter {
        // Koin resolves HomePresenter with this fragment passed as its definition parameter; the
        // lazy delegate is read once when it is returned.
        val presenter: HomePresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun setScreenName() = SCREEN_NAME

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupUI()

        // Loading is shown before any request starts; the content comes back only when the
        // presenter calls showContent.
        showLoading()

        presenter?.getUserInformation()

        presenter?.retrieveSpecialties()
    }

    override fun onDestroyView() {
        // Removes the listeners added in setupUI so that scroll and offset callbacks cannot reach
        // views that are being destroyed.
        actionsList.clearOnScrollListeners()
        appBarLayout.removeOnOffsetChangedListener(this)

        super.onDestroyView()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Top info and header fade as the ratio grows: a ratio of 0.25 gives alpha 0.75, and a
        // ratio of 1 hides them.
        val scrollRatio = appBarLayout.getScrollRatio(verticalOffset)

        topContainerInfo.alpha = 1 - scrollRatio
        headerAnimation.alpha = 1 - scrollRatio

        // Pull-to-refresh is allowed only with the app bar fully expanded, no refresh running and
        // real content shown; error and logged-out children use their own buttons instead.
        refreshLayout.isEnabled =
                (verticalOffset == 0 && !refreshLayout.isRefreshing && innerViewFlipper.displayedChild == HOME_CONTENT_INDEX)
    }

    override fun showContent() {
        // Stops any pull-to-refresh spinner before the content child is shown.
        refreshLayout.isRefreshing = false

        mainViewFlipper.showChildAtIndex(MAIN_CONTENT_INDEX)
    }

    override fun showLoading() {
        mainViewFlipper.showChildAtIndex(MAIN_LOADING_INDEX)
    }

    override fun showInnerContent() {
        innerViewFlipper.showChildAtIndex(HOME_CONTENT_INDEX)
    }

    override fun showNotLoggedInView() {
        innerViewFlipper.showChildAtIndex(HOME_USER_NOT_LOGGED_IN_VIEW_INDEX)
    }

    override fun handleNoInternetConnectionError() {
        innerViewFlipper.showChildAtIndex(HOME_NETWORK_ERROR_VIEW_INDEX)
    }

    override fun handleError(exception: RetrofitException?) {
        innerViewFlipper.showChildAtIndex(HOME_GENERIC_ERROR_VIEW_INDEX)
    }

    override fun changeNotificationsIconVisibility(isVisible: Boolean) {
        // Disabling the icon keeps a hidden icon from taking clicks.
        notificationsIcon.isEnabled = isVisible

        notificationsIcon.visibility =
                if (isVisible) View.VISIBLE
                else {
                    // Resetting to the plain icon when hiding means a later show starts without an
                    // active badge until changeNotificationsIcon sets one.
                    notificationsIcon.setImageResource(R.drawable.ic_notifications)
                    // INVISIBLE rather than GONE, so the icon keeps its space in the layout.
                    View.INVISIBLE
                }
    }

    override fun onUserSessionChanged(user: UserModel?) {
        // A null user means no session.
        val isUserLoggedIn = user != null

        changeNotificationsIconVisibility(isUserLoggedIn)

        // The greeting needs the non-empty first name that it shows.
        userGreeting.visibility =
                if (isUserLoggedIn && user?.getFirstName().isNullOrEmpty().not()) {
                    userGreeting.text = getString(R.string.greeting_home, user?.getFirstName())
                    View.VISIBLE
                } else View.GONE
    }

    override fun onHomeItemsLoaded(exams: List<ExamBody>, results: List<ExamResultModel>) {
        // Both containers are cleared first, so a repeated load such as a refresh does not append
        // duplicate rows.
        examsContainer.removeAllViews()
        resultsContainer.removeAllViews()

        if (exams.isNotEmpty())
            // At most three exams are shown: five exams give subList(0, 3), and two exams are
            // shown whole. An empty list shows a placeholder instead.
            convertExams(exams.subList(0, kotlin.math.min(exams.size, 3)))
        else
            examsContainer.addView(LayoutInflater.from(context).inflate(
                    R.layout.view_home_empty_appointments,
                    examsContainer,
                    false
            ))

        if (results.isNotEmpty())
            // Same three-item cap for results. Only a non-empty list reaches convertExamResults,
            // which resets examResults.
            convertExamResults(results.subList(0, kotlin.math.min(results.size, 3)))
        else
            resultsContainer.addView(LayoutInflater.from(context).inflate(
                    R.layout.view_home_empty_results,
                    examsContainer,
                    false
            ))
    }

    override fun changeNotificationsIcon(hasNewNotifications: Boolean) {
        notificationsIcon.setImageResource(
                if (hasNewNotifications) R.drawable.ic_notifications_active
                else R.drawable.ic_notifications
        )
    }

    override fun updateExamName(examResult: ExamResultModel) {
        // Replaces the stored entry that has the same id, so a later click opens the updated
        // model. An index of -1 means the result is not stored and nothing is replaced.
        examResults.indexOfFirst { it.id == examResult.id }.takeIf { it != -1 }
                ?.let { index -> examResults[index] = examResult }

        // Only ExamResultView children whose tag equals the result id are renamed; other children,
        // such as the empty placeholder, are skipped.
        for (i in 0 until resultsContainer.childCount) {
            val view = resultsContainer.getChildAt(i)

            if (view is ExamResultView && view.tag == examResult.id)
                view.updateName(examResult)
        }
    }

    override fun onScheduleExamStatusRetrieved(loggedInAndVerified: Boolean) {
        // Verified users open the request screen directly; anyone else is sent to the exams
        // section through the presenter.
        if (loggedInAndVerified) goToScheduleAppointmentScreen()
        else presenter?.onNavigateActionClicked(Constants.Navigation.EXAMS)
    }

    override fun scrollViewToTop() {
        // Scrolls the content to the top and expands the app bar, both animated, so the whole
        // header is visible again.
        scrollView.smoothScrollTo(0, 0)

        appBarLayout.setExpanded(true, true)
    }

    private fun setupUI() {
        appBarLayout.addOnOffsetChangedListener(this)

        configureHomeActions()

        // A refresh repeats the same specialties request that onViewCreated makes.
        refreshLayout.setOnRefreshListener {
            presenter?.retrieveSpecialties()
        }

        notificationsIcon.setOnClickListener {
            logEvent(
                    "OpenNotificationsScreen",
                    Constants.Firebase.AnalyticsCategory.NAVIGATION
            )

            startActivity(NotificationsActivity.getIntent(requireContext()))
        }

        // Both retry buttons show loading and then repeat the specialties request.
        networkErrorView.setOnButtonClickListener {
            changeLoadingVisibility(true)
            presenter?.retrieveSpecialties()
        }
        notLoggedInErrorView.setOnButtonClickListener {
            startActivity(LoginActivity.getIntent(requireContext()))
        }

        // The generic error view also gets a customer support action besides its retry button.
        context.setCustomerSupportActionOnErrorView(errorView)
        errorView.setOnButtonClickListener {
            changeLoadingVisibility(true)
            presenter?.retrieveSpecialties()
        }
    }

    private fun configureHomeActions() {
        // The position of each entry here is the index the click handler below receives.
        val actionList = arrayListOf(
                HomeActionModel(
                        title = context?.getString(R.string.home_action_exams) ?: "",
                        iconResource = R.drawable.ic_add_exam,
                        backgroundShadowBluredResource = R.drawable.background_shadow_blur_red,
                        backgroundRoundResource = R.drawable.background_round_red
                ),
                HomeActionModel(
                        title = context?.getString(R.string.home_action_results) ?: "",
                        iconResource = R.drawable.ic_results,
                        backgroundShadowBluredResource = R.drawable.background_shadow_blur_yellow,
                        backgroundRoundResource = R.drawable.background_round_yellow
                ),
                HomeActionModel(
                        title = context?.getString(R.string.home_action_map) ?: "",
                        iconResource = R.drawable.ic_location,
                        backgroundShadowBluredResource = R.drawable.background_shadow_blur_orange,
                        backgroundRoundResource = R.drawable.background_round_orange
                ),
                HomeActionModel(
                        title = context?.getString(R.string.home_action_client_support) ?: "",
                        iconResource = R.drawable.ic_support,
                        backgroundShadowBluredResource = R.drawable.background_shadow_blur_gray,
                        backgroundRoundResource = R.drawable.background_round_gray
                )
        )

        actionsList.layoutManager = LinearLayoutManager(
                context,
                RecyclerView.HORIZONTAL,
                false
        )

        // The adapter reports the tapped position; an index that matches no branch does nothing.
        actionsList.adapter = HomeActionsListAdapter(actionList) { index ->
            when (index) {

                HOME_ACTION_SCHEDULE_EXAM_INDEX -> {
                    logEvent(
                            EVENT_SELECT_SHORTCUT_SCHEDULE_EXAMS,
                            Constants.Firebase.AnalyticsCategory.HOMEPAGE
                    )

                    // Scheduling is not opened directly. The presenter decides, and its answer
                    // arrives in onScheduleExamStatusRetrieved.
                    presenter?.checkIfCanScheduleExam()
                }

                HOME_ACTION_RESULTS_INDEX -> {
                    logEvent(
                            EVENT_SELECT_SHORTCUT_VIEW_RESULTS,
                            Constants.Firebase.AnalyticsCategory.HOMEPAGE
                    )

                    presenter?.onNavigateActionClicked(Constants.Navigation.RESULTS)
                }

                HOME_ACTION_MAP_INDEX -> {
                    logEvent(
                            EVENT_SELECT_SHORTCUT_OPEN_LOCATIONS,
                            Constants.Firebase.AnalyticsCategory.HOMEPAGE
                    )

                    presenter?.onNavigateActionClicked(Constants.Navigation.UNITS)
                }

                HOME_ACTION_CUSTOMER_SUPPORT_INDEX -> {
                    logEvent(
                            EVENT_SELECT_SHORTCUT_CUSTOMER_SUPPORT,
                            Constants.Firebase.AnalyticsCategory.HOMEPAGE
                    )

                    startActivity(CustomerSupportActivity.getIntent(requireContext()))
                }

            }
        }

        actionsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Worked example: range 1000, extent 400 and offset 300 give a progress of 300 /
                // 600 = 0.5; scrolled fully to the end, the offset is 600 and the progress is 1.
                val offsetHorizontal = recyclerView.computeHorizontalScrollOffset()
                val extendedHorizontal = recyclerView.computeHorizontalScrollExtent()
                val rangeHorizontal = recyclerView.computeHorizontalScrollRange()

                // Header animation follows the horizontal scroll position of the actions list
                headerAnimation.progress = offsetHorizontal.toFloat() /
                        (rangeHorizontal - extendedHorizontal)
            }

        })
    }

    private fun convertExams(examsList: List<ExamBody>) {
        // Each exam becomes an ExamView row; only scheduled exams react to a tap.
        examsList.forEach { exam ->
            val item = LayoutInflater.from(context)
                    .inflate(R.layout.item_exams_list, examsContainer, false)
                    .apply {
                        (this as ExamView).configureView(exam)
                    }


            item.setOnClickListener {
                if (exam.isExamScheduled) {
                    logEvent(
                            "OpenScheduledExam",
                            Constants.Firebase.AnalyticsCategory.SCHEDULE_EXAM,
                            exam.examName.let {
                                // The analytics label falls back to the default exam name when the
                                // exam has none.
                                if (it.isNullOrEmpty())
                                    getString(R.string.exams_item_default_name)
                                else exam.examName
                            }
                    )

                    // The selected exam is handed over through RxBus, not the intent, and is
                    // published before the details activity starts.
                    RxBus.publish(SelectedExamEvent(exam = exam))
                    startActivity(ExamDetailsActivity.getIntent(requireContext()))
                }
            }

            examsContainer.addView(item)
        }
    }

    private fun convertExamResults(resultsList: List<ExamResultModel>) {
        // Copies the list so that updateExamName can replace entries without touching the caller's
        // list.
        examResults = ArrayList(resultsList)

        examResults.forEachIndexed { index, result ->
            val specialityName =
                    result.specialtyName.let {
                        // The analytics label falls back to the default specialty name when the
                        // result has none; it is computed once per row.
                        if (it.isNullOrEmpty())
                            requireContext().getString(R.string.exam_result_default_specialty)
                        else result.specialtyName
                    }

            val item = LayoutInflater.from(context)
                    .inflate(R.layout.item_exam_results_list, examsContainer, false)
                    .apply {
                        (this as ExamResultView).configureView(result)
                    }

            item.setOnClickListener {
                logEvent(
                        "OpenExamResult",
                        Constants.Firebase.AnalyticsCategory.EXAM,
                        specialityName
                )

                // Reads examResults at click time instead of the captured result, so a name update
                // made after the row was built is included.
                startActivity(ResultDetailsActivity.getIntent(requireContext(), examResults[index]))
            }

            resultsContainer.addView(item)
        }
    }

    private fun goToScheduleAppointmentScreen() {
        // Passes this screen's name as the parent screen of the request flow.
        startActivity(RequestExamActivity.getIntent(requireContext(), parentScreenName = screenName)
)
    }

}
