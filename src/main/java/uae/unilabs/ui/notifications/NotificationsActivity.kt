/*
 * Shows the notifications list inside a collapsing app bar, with an outer view flipper for
 * content, loading and error states and an inner one for list versus empty view. The presenter is
 * injected through Koin and reports back through the View callbacks, each of which switches a
 * flipper to a fixed child index. Retry buttons and pull-to-refresh all call the same presenter
 * load method. The app bar offset listener is added in setupUI and removed in onDestroy.
 */
package uae.unilabs.ui.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_notifications.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.model.NotificationsModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.showChildAtIndex

class NotificationsActivity : BaseActivity<NotificationsContract.View, NotificationsContract.Presenter>(),
        NotificationsContract.View, AppBarLayout.OnOffsetChangedListener {

    companion object {
        private const val SCREEN_NAME = "NotificationsScreen"

        /**
         * Outer flipper children are 0 content, 1 loading, 2 network error and 3 generic error;
         * inner flipper children are 0 list and 1 empty view. They are selected by position, so
         * these values must follow the child order in activity_notifications.
         */
        private const val NOTIFICATIONS_LOADING_INDEX = 1
        private const val NOTIFICATIONS_NETWORK_ERROR_VIEW_INDEX = 2
        private const val NOTIFICATIONS_GENERIC_ERROR_INDEX = 3

        private const val NOTIFICATIONS_CONTENT_INDEX = 0
        private const val INNER_CONTENT_INDEX = 0
        private const val INNER_EMPTY_VIEW_INDEX = 1

        fun getIntent(context: Context): Intent {
            return Intent(context, NotificationsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        setupUI()
        // The screen opens in the loading state and stays there until a presenter callback
        // switches the flipper.
        changeLoadingVisibility(true)
    }

    override fun onDestroy() {
        // Removing the listener before super.onDestroy stops the app bar from calling back into a
        // destroyed activity.
        appBarLayout.removeOnOffsetChangedListener(this)
        super.onDestroy()
    }

    /**
     * The title fades out twice as fast as the ratio grows while the toolbar title and background
     * fade in; at ratio 0.25 the title alpha is 0.5, the toolbar title 0.5 and the background
     * 0.625.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val ratio = appBarLayout.getScrollRatio(verticalOffset)
        titleLabel.alpha = 1 - (ratio * 2)
        toolbarTitle.alpha = ratio * 2
        backgroundView.alpha = ratio * 2.5f
    }

    override fun createPresenter(): NotificationsContract.Presenter {
        // Koin supplies the presenter, with this activity passed as its injection parameter.
        val presenter: NotificationsPresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun changeLoadingVisibility(show: Boolean) {
        mainViewFlipper.showChildAtIndex(NOTIFICATIONS_LOADING_INDEX)
    }

    override fun setScreenName(): String {
        return SCREEN_NAME
    }

    override fun showContent() {
        mainViewFlipper.showChildAtIndex(NOTIFICATIONS_CONTENT_INDEX)
    }

    override fun handleNoInternetConnectionError() {
        mainViewFlipper.showChildAtIndex(NOTIFICATIONS_NETWORK_ERROR_VIEW_INDEX)
    }

    override fun handleError(exception: RetrofitException?) {
        mainViewFlipper.showChildAtIndex(NOTIFICATIONS_GENERIC_ERROR_INDEX)
    }

    override fun showInnerContent() {
        // Stops the pull-to-refresh spinner once results arrive.
        refreshLayout.isRefreshing = false
        innerViewFlipper.showChildAtIndex(INNER_CONTENT_INDEX)
    }

    override fun showEmptyView() {
        refreshLayout.isRefreshing = false
        innerViewFlipper.showChildAtIndex(INNER_EMPTY_VIEW_INDEX)
    }

    override fun onNotificationsRetrieved(notifications: NotificationsModel) {
        // A new adapter is set on every load and replaces the old list.
        notificationsList.adapter = NotificationsListAdapter(notifications.notificationList)
    }

    private fun setupUI() {
        appBarLayout.addOnOffsetChangedListener(this)
        notificationsList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Try again shows the loading state and asks the presenter again.
        networkErrorView.setOnButtonClickListener {
            changeLoadingVisibility(true)
            presenter?.getNotifications()
        }
        errorView.setOnButtonClickListener {
            changeLoadingVisibility(true)
            presenter?.getNotifications()
        }
        // Pull-to-refresh does not switch to the loading view; the list stays visible under the
        // spinner.
        refreshLayout.setOnRefreshListener { presenter?.getNotifications() }
        backButton.setOnClickListener { onBackPressed() }
    }
}
