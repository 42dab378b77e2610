/*
 * Drives the app's start through the real application in Robolectric: each test builds the splash
 * or the deep-link entry screen, hands the intent it starts to a MainActivity controller, then
 * checks the intents Main starts, the fragments it shows and what the stub server recorded. Shared
 * state lives in the Koin graph the application builds, reached through the koin and session
 * getters, and in the stub server that setUp starts and tearDown stops. launch records every Main
 * controller in activities, and tearDown closes them newest first before it deletes the session
 * and stops Koin. idle only moves the main looper, while waitFor also sleeps so that answers from
 * background threads can arrive.
 */
package uae.unilabs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pushwoosh.Pushwoosh
import com.pushwoosh.notification.PushMessage
import com.pushwoosh.notification.PushwooshNotificationFactory
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.server.StubServer
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.repository.auth.AuthRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.ui.deeplinking.DeepLinkingActivity
import uae.unilabs.ui.exams.ExamsFragment
import uae.unilabs.ui.home.HomeFragment
import uae.unilabs.ui.main.MainActivity
import uae.unilabs.ui.notifications.NotificationsActivity
import uae.unilabs.ui.onboard.OnBoardActivity
import uae.unilabs.ui.pin.PinActivity
import uae.unilabs.ui.profile.ProfileFragment
import uae.unilabs.ui.results.ResultsFragment
import uae.unilabs.ui.splash.SplashActivity
import uae.unilabs.ui.units.UnitsFragment
import uae.unilabs.utils.Constants.PinMode
import uae.unilabs.views.PinView
import uae.unilabs.views.dialog.OptionsBottomDialog

/**
 * The start (splash, main shell, deep links, push) through the real application class against the
 * server replacement. The application starts Koin, so each test stops it for the next one.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Started anew in setUp for every test, so recorded codes, feedback and expired sessions do
     * not carry over from one test to the next.
     */
    private lateinit var server: StubServer
    /**
     * Read once per instance; JUnit makes a new instance for each test, so each test sees the
     * application Robolectric made for it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: each test's application starts a new Koin context and tearDown
     * stops it, so the context has to be looked up on every use.
     */
    private val koin get() = GlobalContext.get()
    /**
     * Resolved through koin on each read, so it fails once stopKoin has run; tearDown therefore
     * deletes the session before it stops Koin.
     */
    private val session get() = koin.get<SessionRepository>()
    /**
     * Controllers that tearDown still has to close; launch adds each Main controller and close
     * removes the ones a test closes itself, so none is closed twice.
     */
    private val activities = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        server = StubServer.start()
        LaunchApp.makeManifestProviders(app) // ProcessLifecycleOwner's, as the process start makes them
    }

    @After
    fun tearDown() {
        // Every activity ends, so the process lifecycle is back in the background for the next test.
        activities.reversed().forEach { it.close() }
        // One second of looper time is longer than the 700 ms the app waits before it counts as in
        // the background, so that change is done before Koin goes away.
        idle(Duration.ofSeconds(1))
        // Runs before stopKoin because the session repository is resolved through Koin.
        session.deleteSession()
        // The next test's application starts Koin again, which requires the previous context to be
        // stopped.
        stopKoin()
        server.stop()
    }

    @Test
    fun firstRunOnboardsOverGuestHomeLaterRunIsGuestAndASessionLocksAtStartAndOnEveryReturn() {
        val first = launch()
        // With onboarding not yet marked as shown, the first start opens exactly one screen, the
        // onboarding, while the home tab stays visible underneath.
        assertEquals(OnBoardActivity::class.java.name, started(first).single().component!!.className)
        assertTrue(first.get().supportFragmentManager.findFragmentByTag(HomeFragment.TAG)!!.isVisible)
        close(first)

        // This test never calls setOnBoardDisplayed, so the empty list shows that the first run
        // marked onboarding as shown by itself.
        val later = launch()
        assertTrue(started(later).isEmpty())
        assertFalse(session.isUserLoggedIn())
        close(later)

        // Stores a session whose PIN is 1234, which is what unlock types and what makes every
        // later start and return open the lock.
        signIn()
        val locked = launch()
        fun leaveAndReturn() {
            locked.pause().stop()
            idle(Duration.ofSeconds(2)) // the process counts as in the background after 700 ms
            locked.restart().resume()
        }
        // One lock at start, then one after each return; each started call empties the queue, so
        // single() sees only the lock from that step.
        unlock(started(locked).single())
        leaveAndReturn()
        unlock(started(locked).single())
        leaveAndReturn()
        // The third lock is built by hand rather than passed to unlock, so the forgot-PIN path can
        // be driven on it.
        val lock = Robolectric.buildActivity(PinActivity::class.java, started(locked).single()).setup()

        // Forgot-PIN on the lock screen signs out; the next session still locks on return.
        lock.get().findViewById<View>(R.id.forgotPin).performClick()
        lock.get().positiveButton().performClick() // Yes
        // The sign-out request answers off the main thread, so this polls until the session is
        // gone before it taps the next dialog.
        waitFor { !session.isUserLoggedIn() }
        lock.get().positiveButton().performClick() // OK on the e-mail's message
        assertTrue(lock.get().isFinishing)
        // Destroyed here because this controller was never added to activities, so tearDown would
        // not close it.
        lock.pause().stop().destroy()
        signIn()
        leaveAndReturn()
        // The same leaveAndReturn now runs for a brand-new session, and it still yields exactly
        // one lock screen.
        assertEquals(PinActivity::class.java.name, started(locked).single().component!!.className)
    }

    @Test
    fun fiveTabsSwitchReselectScrollsToTopAndProfileTabShowsInitials() {
        signIn()
        val main = launch(onboarded = true).get()
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        val tabs = listOf(
            R.id.tab_home to HomeFragment.TAG, R.id.tab_results to ResultsFragment.TAG, R.id.tab_exams to ExamsFragment.TAG,
            R.id.tab_units to UnitsFragment.TAG, R.id.tab_profile to ProfileFragment.TAG
        )
        // The bottom bar must hold exactly the five tabs listed above.
        assertEquals(5, navigation.menu.size())
        for ((id, tag) in tabs) {
            navigation.selectedItemId = id
            idle()
            // Selecting a tab must leave exactly one visible fragment, the one tagged for that
            // tab; a fragment left visible from an earlier tab would make the list longer.
            assertEquals(listOf(tag), main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.tag })
        }
        // The loop ends on the profile tab, so its fragment is the visible one and its view
        // exists.
        val profile = main.supportFragmentManager.findFragmentByTag(ProfileFragment.TAG)!!
        // A tap on the upper part of the picture reaches it: the logger's entry lies over no control.
        val picture = profile.requireView().findViewById<View>(R.id.profilePictureContainer)
        // getLocationInWindow fills the array with the picture's left and top edge in the window;
        // for a picture at (100, 300) that is 120 px wide, the tap lands at (160, 302).
        val at = IntArray(2).also(picture::getLocationInWindow)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Sent through the decor view rather than to the picture, so the window's own hit
            // testing decides which view takes the tap, as with a real finger.
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + picture.width / 2f, at[1] + 2f, 0))
        }
        idle()
        // The tap on the picture opens its options as a bottom dialog in the profile fragment's
        // child fragment manager.
        assertTrue(profile.childFragmentManager.fragments.any { it is OptionsBottomDialog })
        val scrollView = profile.requireView().findViewById<NestedScrollView>(R.id.scrollView)
        scrollView.scrollTo(0, 200)
        // Selecting the tab that is already selected counts as a reselect, which must bring the
        // scroll from 200 back to 0.
        navigation.selectedItemId = R.id.tab_profile
        idle()
        assertEquals(0, scrollView.scrollY)

        // The initials view appears only once the profile answer has been applied; until then
        // findViewById may return null, so the check allows that.
        waitFor { navigation.findViewById<TextView>(R.id.bottomNavigationNameInitialsTextView)?.isShown == true }
        val initials = navigation.findViewById<TextView>(R.id.bottomNavigationNameInitialsTextView)
        // Built from the first letters of the signed-in profile's name and surname as the stub
        // server returns them.
        assertEquals("LH", initials.text.toString())
        // A patient known only by the surname gets its initial.
        main.updateTabProfilePhoto(true, UserModel(name = "", surname = "Haddad"), null)
        // An empty name leaves only the surname's letter, so one letter is shown instead of two.
        assertEquals("H", initials.text.toString())
    }

    @Test
    fun deepLinksOpenPinRecoveryAndRefreshWithTheirTokenAndNotificationsWhenLoggedIn() {
        // Marked before the first launch so the onboarding screen does not join the started
        // intents and single() can hold.
        koin.get<UserRepository>().setOnBoardDisplayed()
        // As a guest, the recovery link opens exactly one screen, the PIN screen in RECOVER mode,
        // and passes the link on as its data so the token is the last path segment.
        val recovery = started(launch(link("unilabs_uae://app/recovery/r-token"))).single()
        assertEquals(PinMode.RECOVER, recovery.getSerializableExtra("extra_pin_mode"))
        assertEquals("r-token", recovery.data!!.lastPathSegment)

        signIn()
        val refreshed = launch(link("unilabs_uae://app/refresh/f-token"))
        val refresh = started(refreshed).single()
        assertEquals(PinMode.REFRESH, refresh.getSerializableExtra("extra_pin_mode"))
        assertEquals("f-token", refresh.data!!.lastPathSegment)
        // Acting on a refresh link signs the user out; the PIN screen it opened is where a new
        // session is made.
        assertFalse(session.isUserLoggedIn())
        // Made again from its saved state (a rotation), the screen does not act on the link twice.
        signIn()
        refreshed.recreate()
        // After a recreate with a fresh session, no new REFRESH screen may start and the session
        // must survive, which shows the link is not handled again.
        assertTrue(started(refreshed).none { it.getSerializableExtra("extra_pin_mode") == PinMode.REFRESH })
        assertTrue(session.isUserLoggedIn())
        // Cleared so the next notifications link runs as a guest.
        session.deleteSession()

        // Without a session the notifications link opens nothing on top of Main.
        assertTrue(started(launch(link("unilabs_uae://app/notifications"))).isEmpty())
        signIn()
        val opened = started(launch(link("unilabs_uae://app/notifications"))).map { it.component!!.className }
        // Most recent first: the PIN lock comes on top of the notifications.
        assertEquals(listOf(PinActivity::class.java.name, NotificationsActivity::class.java.name), opened)
    }

    @Test
    fun unauthorizedAnswersShowTheSessionExpiredDialogAndDeleteTheSessionOnce() {
        signIn()
        server.expireSessions()
        // Subscribed before the launch so every sign-out published during start is counted; the
        // filter keeps only session events without a user.
        val logouts = RxBus.listen(SessionEvent::class.java).filter { it.user == null }.test()
        val main = launch(onboarded = true).get()
        waitFor { !session.isUserLoggedIn() }
        // An extra second lets any second sign-out or dialog arrive before they are counted, so
        // the count of one is meaningful.
        idle(Duration.ofSeconds(1))
        logouts.assertValueCount(1)
        // Exactly one dialog with the expired-session title must be showing, matching the single
        // sign-out.
        assertEquals(1, dialogTitles(main).count { it == app.getString(R.string.dialog_title_expired_session) })
    }

    @Test
    fun theBannerShowsWhatOtherScreensPublishThenFadesAway() {
        val main = launch(onboarded = true).get()
        ShadowChoreographer.setPaused(true) // animations advance only with the clock
        // Any screen can publish this event; Main shows it in its banner with the given title and
        // message texts.
        RxBus.publish(NotificationMessageEvent(NotificationMessageModel(R.string.dialog_title_success, R.string.dialog_message_send_feedback_success, true)))
        idle()
        val banner = main.findViewById<View>(R.id.notificationMessage)
        assertTrue(banner.isShown)
        assertEquals(app.getString(R.string.dialog_title_success), banner.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(app.getString(R.string.dialog_message_send_feedback_success), banner.findViewById<TextView>(R.id.message).text.toString())
        // With the choreographer paused, animations move only as the clock is idled: 40 steps of
        // 100 ms advance it by 4 seconds, after which the banner must be hidden.
        repeat(40) { idle(Duration.ofMillis(100)) }
        assertFalse(banner.isShown)
    }

    @Test
    fun feedbackPromptComesEveryFifthLoggedInStartUntilDismissedAndSendsRatingAndComment() {
        signIn()
        var main: MainActivity? = null
        // Five starts by the same signed-in user; the first four are closed and only the fifth is
        // kept as main, so only that one may be showing the prompt.
        val prompted = (1..5).map { start ->
            val controller = launch(onboarded = true)
            (controller.get().feedbackPrompt() != null).also { if (start < 5) close(controller) else main = controller.get() }
        }
        // Only the fifth start shows the prompt, which gives the every-fifth-start rule.
        assertEquals(listOf(false, false, false, false, true), prompted)

        // Accepting the prompt opens the options bottom sheet that holds the rating and the
        // comment.
        main!!.feedbackPrompt()!!.requireView().findViewById<View>(R.id.positiveButton).performClick()
        idle()
        val sheet = main!!.supportFragmentManager.fragments.filterIsInstance<OptionsBottomDialog>().single().requireView()
        sheet.findViewById<View>(R.id.goodFeedback).performClick()
        sheet.findViewById<EditText>(R.id.feedbackInput).setText("Results came quickly")
        sheet.findViewById<View>(R.id.sendButton).performClick()
        // The send happens off the main thread, so this polls until the server has recorded
        // something.
        waitFor { server.feedback.isNotEmpty() }
        // One entry with the user id, the rating and the text typed; 1001 is the same value the
        // push test sees as the signed-in device tag.
        assertEquals(listOf(StubServer.Feedback(1001, "GOOD", "Results came quickly")), server.feedback)
        // Main's banner reports success once the server has answered.
        waitFor { main!!.findViewById<TextView>(R.id.title).text == app.getString(R.string.dialog_title_success) }

        repeat(4) { koin.get<UserRepository>().updateSessionCount() } // starts 6 to 9
        // Five starts plus four counted ones make this the tenth, which the every-fifth rule would
        // prompt on; null shows that sending feedback stops the prompt.
        assertNull(launch(onboarded = true).get().feedbackPrompt())
    }

    @Test
    fun pushRegistersTagsTheDeviceAndALinklessPushOpensTheNotificationsLink() {
        launch(onboarded = true)
        val push = Pushwoosh.getInstance()
        // Launching Main alone registers the device for push.
        assertTrue(push.isRegisteredForPushNotifications)
        assertEquals(Locale.getDefault().language, push.tags["Language"])
        assertEquals("guest", push.tags["DeviceIdentification"])
        signIn()
        // Main updates the tags when a session event arrives; publishing one here stands for the
        // sign-in screen doing so.
        RxBus.publish(SessionEvent(session.user))
        idle()
        assertEquals("1001", push.tags["DeviceIdentification"])

        // A push with a header but no link, so the factory has to supply one.
        val message = PushMessage(android.os.Bundle().apply { putString("header", "Results ready") })
        // Generating the notification writes the notifications link into the message under "l",
        // which toBundle then shows.
        PushwooshNotificationFactory.fromManifest(app).onGenerateNotification(message)
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(message.toBundle().getString("l"))).setPackage(app.packageName)
        // The link must resolve to exactly one activity of this package, the deep-link entry.
        val target = app.packageManager.queryIntentActivities(open, 0).single().activityInfo.name
        assertEquals(DeepLinkingActivity::class.java.name, target)
        // Added to activities so tearDown closes it with the rest.
        val deepLinking = Robolectric.buildActivity(DeepLinkingActivity::class.java, open).setup().also { activities += it }
        val forwarded = shadowOf(deepLinking.get()).nextStartedActivity
        // The entry forwards to Main and keeps the link as Main's data.
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals("unilabs_uae://app/notifications", forwarded.dataString)
        // A link handed to the same screen is routed, not the one it was opened with.
        deepLinking.newIntent(link("unilabs_uae://app/recovery/r-token"))
        assertEquals("unilabs_uae://app/recovery/r-token", shadowOf(deepLinking.get()).nextStartedActivity.dataString)
    }

    /** Launches as the launcher does (the splash, tapped, hands over to Main), or opens a link. */
    private fun launch(link: Intent? = null, onboarded: Boolean = false): ActivityController<MainActivity> {
        // Set before the entry screen is built, so this start is not treated as a first run and no
        // onboarding is opened.
        if (onboarded) koin.get<UserRepository>().setOnBoardDisplayed()
        val entry = if (link == null) Robolectric.buildActivity(SplashActivity::class.java).setup()
        else Robolectric.buildActivity(DeepLinkingActivity::class.java, link).setup()
        // The splash moves on only when its animation ends or on a tap; the tap makes it hand over
        // at once, and ?. skips entry screens that have no such view.
        entry.get().findViewById<View>(R.id.animation)?.performClick()
        // The intent the entry screen started becomes Main's intent, so Main receives the same
        // extras and data as on a device.
        val main = shadowOf(entry.get()).nextStartedActivity
        // Pause the entry, set up Main, then stop and destroy the entry: the order of a real
        // activity switch, so lifecycle callbacks fire in the order the app sees on a device.
        entry.pause()
        return Robolectric.buildActivity(MainActivity::class.java, main).setup().also {
            activities += it
            entry.stop().destroy()
            // Runs the work Main posted while starting before the caller inspects it.
            idle()
        }
    }

    /**
     * An implicit VIEW intent with no package or component, as a link from outside the app
     * arrives.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    private fun started(main: ActivityController<MainActivity>): List<Intent> {
        idle()
        // nextStartedActivity removes each intent it returns and gives null when none are left, so
        // the sequence drains the queue; a second call returns only intents started after the
        // first.
        return generateSequence { shadowOf(main.get()).nextStartedActivity }.toList()
    }

    private fun close(main: ActivityController<MainActivity>) {
        // Closing runs the full lifecycle down to destroy.
        main.close()
        // Removed so tearDown does not close it a second time.
        activities -= main
        // One second, longer than the 700 ms background delay, so the next launch counts as a
        // return from the background.
        idle(Duration.ofSeconds(1))
    }

    /** Enters the session user's PIN on the lock screen. */
    private fun unlock(lock: Intent) {
        assertEquals(PinActivity::class.java.name, lock.component!!.className)
        val pin = Robolectric.buildActivity(PinActivity::class.java, lock).setup()
        // The same PIN that signIn stores with the session.
        pin.get().findViewById<PinView>(R.id.pinView).setText("1234")
        idle()
        // A matching PIN finishes the lock screen.
        assertTrue(pin.get().isFinishing)
        // Destroyed here because the lock controller is not tracked in activities.
        pin.pause().stop().destroy()
    }

    private fun signIn() {
        val auth = koin.get<AuthRepository>()
        // The request must finish before lastOtp can read the code the server sent for this phone.
        auth.requestOtpCode(PHONE).blockingAwait()
        val code = server.lastOtp(PHONE)!!
        // As the PIN screen signs in: the token, then the profile with the code and PIN kept.
        val user = UserModel(mobile = PHONE, code = code, pin = "1234")
        // The login answer's token is stored first, so the profile request on the next line is
        // made with it.
        session.saveSession(SessionModel(auth.loginUser(user).blockingGet().token, user))
        // apply copies the code and PIN onto the fetched profile before it replaces the saved
        // user.
        session.updateUser(koin.get<UserRepository>().getUserProfile().blockingGet().apply { this.code = code; pin = "1234" })
    }

    private fun PinActivity.positiveButton(): View {
        idle()
        // Idles first so pending fragment transactions commit; the last DialogFragment is the one
        // added most recently.
        return supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView().findViewById(R.id.positiveButton)
    }

    /**
     * Finds the prompt by its title text; null when no dialog carries the feedback title or a
     * dialog has no view yet.
     */
    private fun MainActivity.feedbackPrompt() = supportFragmentManager.fragments
        .filterIsInstance<DialogFragment>()
        .firstOrNull { it.view?.findViewById<TextView>(R.id.dialogTitle)?.text == getString(R.string.user_feedback_title) }

    /**
     * Titles of every dialog that has a view and a title view, in the order the fragment manager
     * lists them.
     */
    private fun dialogTitles(main: MainActivity) = main.supportFragmentManager.fragments
        .filterIsInstance<DialogFragment>().mapNotNull { it.view?.findViewById<TextView>(R.id.dialogTitle)?.text?.toString() }

    /**
     * With the default zero duration it runs only what is already due; the clock does not move.
     */
    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Tries up to 300 times with 10 ms sleeps, about three seconds of real time; the sleep gives
     * background threads time to answer, which idling alone does not.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    companion object {
        /**
         * A phone the stub server knows as a registered patient with a PIN.
         */
        private const val PHONE = "+971501234567"
    }
}
