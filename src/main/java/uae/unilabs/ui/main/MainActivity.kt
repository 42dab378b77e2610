/*
 * Hosts the app's bottom-navigation tabs and carries out what its presenter asks for: dialogs,
 * screen changes, the profile tab's picture and in-screen notification banners. Tab fragments are
 * added once and then hidden or shown, so each tab keeps its state while another is on screen. The
 * layout is only set in showContent, so every method that looks up a view with findViewById relies
 * on showContent having run first. Deep links pass through validateIntent on first creation and on
 * each new intent. A process-wide lifecycle observer asks the presenter about the unlock screen
 * whenever the app returns to the foreground.
 */
package uae.unilabs.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.BackgroundEvent
import uae.unilabs.data.local.rx.events.LockScreenEvent
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.ui.exams.ExamsFragment
import uae.unilabs.ui.home.HomeFragment
import uae.unilabs.ui.notifications.NotificationsActivity
import uae.unilabs.ui.onboard.OnBoardActivity
import uae.unilabs.ui.pin.PinActivity
import uae.unilabs.ui.profile.ProfileFragment
import uae.unilabs.ui.results.ResultsFragment
import uae.unilabs.ui.units.UnitsFragment
import uae.unilabs.utils.Constants.Firebase.AnalyticsCategory
import uae.unilabs.utils.Constants.Navigation
import uae.unilabs.utils.Constants.PinMode
import uae.unilabs.utils.Constants.Values.TAB_EXAMS
import uae.unilabs.utils.Constants.Values.TAB_HOME
import uae.unilabs.utils.Constants.Values.TAB_PROFILE
import uae.unilabs.utils.Constants.Values.TAB_RESULTS
import uae.unilabs.utils.Constants.Values.TAB_UNITS
import uae.unilabs.utils.extension.getStatusBarHeight
import uae.unilabs.views.NotificationMessageView
import uae.unilabs.views.UserFeedbackView
import uae.unilabs.views.dialog.OptionsBottomDialog
import uae.unilabs.views.dialog.OptionsDialog

class MainActivity :
    BaseActivity<MainContract.View, MainContract.Presenter>(),
    MainContract.View,
    NavigationBarView.OnItemSelectedListener {

    /**
     * Kept so onFeedbackSuccessfullySent can dismiss the dialog that is currently open.
     */
    private var userFeedbackBottomDialog: OptionsBottomDialog? = null
    /**
     * Kept so onErrorSendingFeedback can take the form out of its loading state.
     */
    private var userFeedbackView: UserFeedbackView? = null

    /**
     * Registered with the process lifecycle in onCreate and removed in onDestroy, so it never
     * outlives this activity.
     */
    private val foregroundObserver: ForegroundObserver = ForegroundObserver()

    /**
     * Position of the tab on screen; -1 stands for no tab shown yet, and the value drives both the
     * slide direction and the reselect event.
     */
    private var currentFragmentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Deep links are handled before the content is loaded so the presenter can react to them
        // early; a screen made again from saved state has handled its link already.
        if (savedInstanceState == null) validateIntent()
        presenter?.checkIfAppIsOpenedForTheFirstTime()
        presenter?.loadUserInformation()
        // Adding an observer to a lifecycle that is already started replays ON_START to it, so the
        // unlock check also runs right after creation.
        ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
    }

    override fun onDestroy() {
        // Removed before super so a destroyed activity's presenter is not asked anything on the
        // next foreground.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(foregroundObserver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one because validateIntent reads its link from the
        // activity's intent.
        this.intent = intent
        validateIntent()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var fragment: Fragment? = null
        var tag = ""
        var index = -1
        var eventName = ""
        when (item.itemId) {
            R.id.tab_home -> {
                fragment = HomeFragment.newInstance()
                tag = HomeFragment.TAG
                index = TAB_HOME
                eventName = "OpenHomepageScreen"
            }
            R.id.tab_results -> {
                fragment = ResultsFragment.newInstance()
                tag = ResultsFragment.TAG
                index = TAB_RESULTS
                eventName = "OpenResultsScreen"
            }
            R.id.tab_exams -> {
                fragment = ExamsFragment.newInstance()
                tag = ExamsFragment.TAG
                index = TAB_EXAMS
                eventName = "OpenScheduledExamsScreen"
            }
            R.id.tab_units -> {
                fragment = UnitsFragment.newInstance()
                tag = UnitsFragment.TAG
                index = TAB_UNITS
                eventName = "OpenLocationsScreen"
            }
            R.id.tab_profile -> {
                fragment = ProfileFragment.newInstance()
                tag = ProfileFragment.TAG
                index = TAB_PROFILE
                eventName = "OpenProfileScreen"
            }
        }

        // An item id outside the five tabs gets no fragment; the selection is still accepted, but
        // nothing is logged or switched.
        if (fragment == null) return true
        logEvent(
            eventName,
            AnalyticsCategory.NAVIGATION
        )

        // Snapshot taken before the transaction, used to tell the first tab from later switches.
        val currentFragments = supportFragmentManager.fragments

        // Calculate which animation to use when switching tab fragments
        val (enterAnim: Int, exitAnim: Int) = when {
            // For example, going from the tab at position 1 to the one at 3 slides the new tab in
            // from the right, going from 3 to 1 slides it in from the left, and the same position
            // fades.
            index > this.currentFragmentIndex -> {
                Pair(R.anim.fragment_enter_from_right, R.anim.fragment_exit_to_left)
            }
            index < this.currentFragmentIndex -> {
                Pair(R.anim.fragment_enter_from_left, R.anim.fragment_exit_to_right)
            }
            else -> Pair(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        // Only committed in the branches below; on reselect, or when no fragment is visible, it is
        // dropped uncommitted.
        var fragmentTransaction = supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(enterAnim, exitAnim)

        // An empty manager means the first tab is being shown, so there is nothing to hide.
        if (currentFragments.isNotEmpty()) {
            when (val currentFragment = currentFragments.find { it.isVisible }) {
                null -> Unit
                else -> {
                    // Reselecting the current tab commits nothing, which keeps its fragment and
                    // scroll state as they are.
                    if (this.currentFragmentIndex != index) {
                        supportFragmentManager.let {
                            (it.findFragmentByTag(tag) ?: fragment).let { nextFragment ->
                                fragmentTransaction.hide(currentFragment)
                                // A fragment found by tag is shown again with its state; the new
                                // instance from newInstance is added only when no fragment with
                                // that tag exists yet.
                                fragmentTransaction = when {
                                    it.findFragmentByTag(tag) == null -> fragmentTransaction.add(
                                        R.id.container,
                                        nextFragment,
                                        tag
                                    )
                                    else -> fragmentTransaction.show(nextFragment)
                                }
                                // Allowing state loss lets the switch run even after state was
                                // saved, for example when a link selects a tab; such a change may
                                // not be restored after recreation.
                                fragmentTransaction.commitAllowingStateLoss()
                            }
                        }
                    }
                }
            }
        } else {
            fragmentTransaction
                .add(R.id.container, fragment, tag)
                .commitAllowingStateLoss()
        }

        // No reselection listener is set, so tapping the active tab reaches this method again, and
        // the presenter is told about the reselection.
        if (this.currentFragmentIndex == index) {
            presenter?.sendTabSelectedEvent(index)
        }

        this.currentFragmentIndex = index
        return true
    }

    override fun createPresenter(): MainContract.Presenter {
        // Koin resolves the presenter lazily, passing this activity as its view parameter, when
        // the delegate is first read on the next line.
        val mainPresenter: MainPresenter by inject { parametersOf(this@MainActivity) }
        return mainPresenter
    }

    /**
     * Shows an information dialog with only an OK button.
     */
    override fun onSessionExpired() {
        OptionsDialog.newInstance()
            .setTitle(getString(R.string.dialog_title_expired_session))
            .setMessage(getString(R.string.dialog_message_expired_session))
            .configurePositiveButton(getString(android.R.string.ok))
            .show(supportFragmentManager)
    }

    /**
     * Onboarding is started on top, yet the main layout is still set so this screen is ready
     * underneath when onboarding closes.
     */
    override fun showContent(isAppFirstTimeOpened: Boolean) {
        if (isAppFirstTimeOpened) {
            startActivity(OnBoardActivity.getIntent(this, true))
        }
        setContentView(R.layout.activity_main)
        setupUI()
    }

    /**
     * Setting selectedItemId runs onNavigationItemSelected, so the tab switch, animation and
     * analytics follow as if tapped; any other destination is ignored.
     */
    override fun onNavigationReceived(navigation: Navigation) {
        when (navigation) {
            Navigation.HOME -> findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_home
            Navigation.RESULTS -> findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_results
            Navigation.EXAMS -> findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_exams
            Navigation.UNITS -> findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_units
            Navigation.PROFILE -> findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_profile
            else -> Unit
        }
    }

    /**
     * Reaches into the bottom navigation's internals: child 0 is the menu view, the item at
     * TAB_PROFILE is the profile tab, and an ImageView inside it is the tab icon. A logged-in user
     * gets an inflated overlay with a round photo or name initials; a logged-out user gets the
     * tinted default icon back.
     */
    override fun updateTabProfilePhoto(
        isUserLoggedIn: Boolean,
        user: UserModel?,
        image: Bitmap?
    ) {
        val bottomNavigationMenuView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            .getChildAt(0) as? BottomNavigationMenuView
                ?: return

        val bottomNavigationItemView = bottomNavigationMenuView
            .getChildAt(TAB_PROFILE) as? BottomNavigationItemView
            ?: return

        var profileImageView: ImageView? = null

        // Every child is checked and the last ImageView found wins.
        for (childIndex in 0 until bottomNavigationItemView.childCount) {
            val currentView = bottomNavigationItemView.getChildAt(childIndex)
            if (currentView is ImageView) {
                profileImageView = currentView
            }
        }

        var pictureConstrainLayout = bottomNavigationItemView.findViewById<View>(
            R.id.bottomPictureContainer
        )

        // Read before any inflation, so it tells whether an earlier call already attached the
        // overlay.
        val isAlreadyAddedToView = pictureConstrainLayout != null

        // Without the tab's icon nothing is changed, not even the overlay.
        if (profileImageView == null) return

        if (isUserLoggedIn) {
            if (pictureConstrainLayout == null) {
                // Inflated against the tab item for layout params only; it is attached further
                // down, once filled in.
                pictureConstrainLayout = LayoutInflater.from(this)
                    .inflate(
                        R.layout.view_bottom_navigation_profile_picture,
                        bottomNavigationItemView,
                        false
                    )
            }

            val bottomSmallProfileImageView = pictureConstrainLayout
                ?.findViewById<ImageView>(R.id.bottomSmallProfileImageView)

            val bottomNotVerifiedIndicator = pictureConstrainLayout
                ?.findViewById<View>(R.id.notVerifiedIndicator)

            // The not-verified mark is shown both for an unverified user and when no user is
            // known.
            bottomNotVerifiedIndicator?.visibility = if (user?.verified == true) View.GONE else View.VISIBLE

            // A bitmap with no image view in the overlay falls back to initials, the same as
            // having no bitmap.
            if (image != null) {
                if (bottomSmallProfileImageView != null) {
                    pictureConstrainLayout
                        ?.findViewById<TextView>(R.id.bottomNavigationNameInitialsTextView)
                        ?.visibility = View.GONE
                    Glide.with(this)
                        .load(image)
                        .placeholder(R.drawable.ic_profile)
                        .apply(
                            RequestOptions()
                                .circleCrop()
                        )
                        .into(bottomSmallProfileImageView)
                } else {
                    pictureConstrainLayout
                        ?.findViewById<TextView>(R.id.bottomNavigationNameInitialsTextView)
                        ?.let { textView ->
                            textView.visibility = View.VISIBLE
                            // With no user the initials text is empty.
                            textView.text = user?.getNameInitials() ?: ""
                        }
                }
            } else {
                bottomSmallProfileImageView?.setImageDrawable(null)

                pictureConstrainLayout
                    ?.findViewById<TextView>(R.id.bottomNavigationNameInitialsTextView)
                    ?.let { textView ->
                        textView.visibility = View.VISIBLE
                        textView.text = user?.getNameInitials() ?: ""
                    }
            }
            // Attaching only when it was not found avoids adding a second overlay on repeated
            // calls.
            if (!isAlreadyAddedToView) {
                pictureConstrainLayout?.let { bottomNavigationItemView.addView(it) }
            } else {
                pictureConstrainLayout?.visibility = View.VISIBLE
            }
            // The tab's own icon is cleared so only the overlay is visible.
            profileImageView.setImageDrawable(null)
        } else {
            // The overlay stays attached but hidden, so a later login reuses it.
            pictureConstrainLayout?.visibility = View.GONE
            val defaultIcon = getDefaultProfilePhotoIcon()
            if (defaultIcon != null) {
                profileImageView.setImageDrawable(defaultIcon)
            } else {
                // Fallback when the drawable cannot be loaded; this icon carries no tint list.
                profileImageView.setImageResource(R.drawable.ic_profile)
            }
        }
    }

    /**
     * Opens the notifications list only for a logged-in user; otherwise the request is dropped.
     */
    override fun onNotificationsListPermissionRetrieved(isUserLoggedIn: Boolean) {
        if (isUserLoggedIn) {
            startActivity(NotificationsActivity.getIntent(this))
        }
    }

    /**
     * The lock event is published on RxBus before the PIN screen starts, so subscribers hear of
     * the lock first.
     */
    override fun showUnlockScreen(user: UserModel?) {
        RxBus.publish(LockScreenEvent(true))
        startActivity(PinActivity.getIntent(this, null))
    }

    /**
     * Title and message are string resource ids resolved here; the banner animates in and becomes
     * visible.
     */
    override fun onNotificationMessageReceived(notification: NotificationMessageModel) {
        with(findViewById<NotificationMessageView>(R.id.notificationMessage)) {
            setTitle(getString(notification.title))
            setMessage(getString(notification.message))
            setSuccess(notification.isSuccess)
            startAnimation()
            visibility = View.VISIBLE
        }
    }

    /**
     * Asks for feedback only when the presenter says so: Rate opens a bottom sheet form, Close
     * only logs, and the checkbox can turn the prompt off for good.
     */
    override fun onFeedbackStatusRetrieved(show: Boolean) {
        if (show) {
            logEvent(
                "OpenFeedback",
                AnalyticsCategory.FEEDBACK
            )
            OptionsDialog
                .newInstance()
                .setTitle(getString(R.string.user_feedback_title))
                .setMessage(getString(R.string.user_feedback_dialog_message))
                .configurePositiveButton(getString(R.string.rate)) {
                    logEvent(
                        "SubmitFeedback",
                        AnalyticsCategory.FEEDBACK
                    )
                    // Each press of Rate builds a new dialog and form and replaces both fields, so
                    // the success and error callbacks act on the latest ones.
                    userFeedbackBottomDialog = OptionsBottomDialog
                        .newInstance()
                        .setTitle(getString(R.string.user_feedback_title))
                    userFeedbackView = UserFeedbackView(this)
                    // The form's rating and comment go straight to the presenter; the outcome is
                    // shown by onFeedbackSuccessfullySent or onErrorSendingFeedback.
                    userFeedbackView?.setSendButtonClickListener { rating, comment ->
                        presenter?.sendUserFeedback(rating, comment)
                    }
                    userFeedbackBottomDialog
                        ?.setFullExtent(true)
                        ?.setViews(userFeedbackView!!)
                        ?.show(supportFragmentManager)
                }
                .configureNegativeButton(getString(R.string.close)) {
                    logEvent(
                        "CloseFeedback",
                        AnalyticsCategory.FEEDBACK
                    )
                }
                .configureCheckBox(
                    getString(R.string.user_feedback_dialog_dont_ask_again),
                    { isChecked ->
                        logEvent(
                            "DontAskAgainForFeedback",
                            AnalyticsCategory.FEEDBACK
                        )
                        // Every toggle is logged, but only checking the box stops future prompts;
                        // unchecking does not undo it.
                        if (isChecked) {
                            presenter?.dismissFeedbackForever()
                        }
                    }
                )
                .show(supportFragmentManager)
        }
    }

    override fun onFeedbackSuccessfullySent() {
        onNotificationMessageReceived(
            NotificationMessageModel(
                title = R.string.dialog_title_success,
                message = R.string.dialog_message_send_feedback_success,
                isSuccess = true
            )
        )
        // The form is closed only on success; after an error it stays open for another attempt.
        userFeedbackBottomDialog?.dismiss()
    }

    override fun onErrorSendingFeedback() {
        onNotificationMessageReceived(
            NotificationMessageModel(
                title = R.string.error_generic_title,
                message = R.string.dialog_message_send_feedback_error,
                isSuccess = false
            )
        )
        // Leaves the loading state so the send button can be used again.
        userFeedbackView?.stopLoadingState()
    }

    /**
     * Wires tab selection and pushes the banner down by the status bar height so it is not drawn
     * under the status bar.
     */
    private fun setupUI() {
        // The listener is set before the home tab is selected so that the selection runs
        // onNavigationItemSelected and adds the first fragment.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnItemSelectedListener(this@MainActivity)
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_home

        ((findViewById<NotificationMessageView>(R.id.notificationMessage).layoutParams) as ViewGroup.MarginLayoutParams)
            .apply { topMargin += getStatusBarHeight() }
            .also { findViewById<NotificationMessageView>(R.id.notificationMessage).layoutParams = it }
    }

    /**
     * Applies the tab color selector to the icon so it follows the checked state like the other
     * tab icons; returns null if the drawable cannot be loaded.
     */
    private fun getDefaultProfilePhotoIcon(): Drawable? {
        return ContextCompat
            .getDrawable(this, R.drawable.ic_profile)
            ?.also { drawable ->
                val tintList = ContextCompat.getColorStateList(
                    this,
                    R.color.color_selector_bottom_navigation_view_tab
                )

                DrawableCompat.setTintList(drawable, tintList)
            }
    }

    /**
     * Only the first path segment of the intent's URI decides the action; a missing URI, an empty
     * path or an unknown segment does nothing.
     */
    private fun validateIntent() {
        val pathSegments = intent?.data?.pathSegments ?: return
        if (pathSegments.isNotEmpty()) {
            when (pathSegments.first()) {
                "notifications" -> {
                    // The presenter answers through onNotificationsListPermissionRetrieved, which
                    // opens the list only for a logged-in user.
                    presenter?.checkIfNotificationsListCanBeOpened()
                }
                "refresh" -> {
                    // The current session is ended before the PIN screen opens in refresh mode.
                    presenter?.logout()
                    startActivity(
                        PinActivity.getIntent(this, null, PinMode.REFRESH).also {
                            // The whole URI is passed on, so the PIN screen sees the same link
                            // this screen received.
                            it.data = intent.data
                        }
                    )
                }
                "recovery" -> {
                    startActivity(
                        PinActivity.getIntent(this, null, PinMode.RECOVER).also {
                            it.data = intent.data
                        }
                    )
                }
            }
        }
    }

    /**
     * Inner so it can reach the activity's presenter.
     */
    inner class ForegroundObserver : LifecycleObserver {

        /**
         * Process ON_START is dispatched when the first activity of the app becomes visible, such
         * as on return from the background.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onAppFromBackground() {
            presenter?.checkIfUnlockScreenShouldBeDisplayed()
            // Published after the unlock check has been requested, for whatever listens on RxBus.
            RxBus.publish(BackgroundEvent(false))
        }
    }

    companion object {
        /**
         * Plain intent with no extras; any tab or link handling has to come from elsewhere.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }

    /**
     * Name this screen is reported under.
     */
    override fun setScreenName(): String {
        return "MainScreen"
    }
}
