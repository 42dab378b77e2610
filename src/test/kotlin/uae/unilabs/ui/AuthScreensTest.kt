/*
 * Drives the sign-in screens against the stub server: login, one-time code, registration, the PIN
 * screen in its login, register, unlock, recovery and refresh modes, onboarding and the
 * notifications list. Each test builds its screens with Robolectric, types or clicks into them,
 * idles the main looper, and then checks the started intents, the dialog texts and what the server
 * or the stored session now holds. setUp sends IO-scheduler work onto the calling thread, so a
 * plain idle is enough for server answers to reach the screens. Helpers at the end chain the
 * steps: codeScreen requests a code and opens the code screen, typeCode enters it, and enterCode
 * returns the intent for the screen that follows.
 */
package uae.unilabs.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.server.StubServer
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.events.CountriesEvent
import uae.unilabs.data.local.rx.events.NotificationsEvent
import uae.unilabs.data.local.rx.events.RefreshNotificationsEvent
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.repository.auth.AuthRepository
import uae.unilabs.data.repository.contents.ContentsRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.ui.login.LoginActivity
import uae.unilabs.ui.login.otp.OtpCodeActivity
import uae.unilabs.ui.notifications.NotificationsActivity
import uae.unilabs.ui.notifications.NotificationsListAdapter
import uae.unilabs.ui.onboard.OnBoardActivity
import uae.unilabs.ui.pin.PinActivity
import uae.unilabs.ui.register.RegisterActivity
import uae.unilabs.utils.Constants.PinMode
import uae.unilabs.views.AnimatedViewFlipper
import uae.unilabs.views.InputView
import uae.unilabs.views.PinView
import uae.unilabs.views.ShadowBlurButton

/**
 * The sign-in screens against the server replacement: login, one-time code, registration, the PIN
 * screen in its five modes, onboarding and the notifications list.
 */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {

    private lateinit var server: StubServer
    /**
     * A getter so every use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolves from the Koin context that the current test's application started, looked up anew
     * on each call.
     */
    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    @Before
    fun setUp() {
        // As Android 14 does for apps that target it: a receiver registered at run time must say
        // whether other apps may send to it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        // Work scheduled on Schedulers.io() now runs at once on the subscribing thread, so server
        // answers are already in when the main looper is idled.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server = StubServer.start()
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop()
        // Puts the real schedulers back for the classes that run after this one.
        RxJavaPlugins.reset()
        System.clearProperty("robolectric.validateReceiverExportFlags")
    }

    @Test
    fun loginAsksForCodeOnlyForValidNumber() {
        // A SIM from country "ae" makes the login screen preselect the +971 prefix, as checked
        // below.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("ae")
        // The main screen publishes the countries it loads; it isn't in the build yet.
        RxPersistentBus.sendCountriesEvent(CountriesEvent(get<ContentsRepository>().getCountries().blockingGet()))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val enter = login.findViewById<ShadowBlurButton>(R.id.enterButton)
        assertEquals("+971", login.findViewById<InputView>(R.id.phonePrefix).text)

        login.findViewById<InputView>(R.id.phone).text = "5012"
        // Four digits are too short for a valid number, so the button stays disabled; the
        // nine-digit number enables it.
        assertFalse(enter.isEnabled)
        login.findViewById<InputView>(R.id.phone).text = "501234567"
        assertTrue(enter.isEnabled)

        enter.performClick()
        idle()
        // Tapping enter requests a code from the server before the code screen is opened.
        assertNotNull(server.lastOtp(LAYLA))
        val code = shadowOf(login).nextStartedActivity
        assertEquals(OtpCodeActivity::class.java.name, code.component?.className)
        assertEquals("+971", code.getStringExtra("extra_phone_prefix"))
        // The prefix and the local number travel to the code screen as separate extras.
        assertEquals("501234567", code.getStringExtra("extra_phone_number"))
    }

    @Test
    fun codeScreenRoutesByAccountAndOffersNewCode() {
        // The registered phone with a PIN goes on to the PIN screen in LOGIN mode, carrying the
        // phone and the code it just entered.
        val pin = enterCode(LAYLA)
        assertEquals(PinActivity::class.java.name, pin.component?.className)
        assertEquals(PinMode.LOGIN, pin.getSerializableExtra("extra_pin_mode"))
        val user = pin.getParcelableExtra<UserModel>("extra_user")!!
        assertEquals(LAYLA, user.mobile)
        assertEquals(server.lastOtp(LAYLA), user.code)

        // A phone the server does not know goes to registration.
        assertEquals(RegisterActivity::class.java.name, enterCode(NEW_PHONE).component?.className)

        // A known phone without a PIN gets a dialog naming its e-mail, and the server issues a
        // recovery token.
        val noPin = codeScreen(OMAR)
        typeCode(noPin, server.lastOtp(OMAR)!!)
        assertTrue(noPin.dialogTexts().contains("omar.khan@mail.example"))
        assertNotNull(server.lastRecoveryToken)

        val waiting = codeScreen(LAYLA)
        // The message shows the full number with its prefix, split into groups.
        assertEquals("Enter the 6-digit code we sent by SMS to +971 501 234 567", waiting.findViewById<TextView>(R.id.messageLabel).text.toString())
        val first = server.lastOtp(LAYLA)
        val countdown = waiting.findViewById<TextView>(R.id.newRequestCountdown)
        assertTrue(countdown.text.contains("00:"))
        // Sixty-one seconds of looper time runs the countdown out, which turns its text into a
        // span that can be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        val link = (countdown.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(countdown)
        // The span requests a new code, so the last code recorded for the phone changes.
        assertNotEquals(first, server.lastOtp(LAYLA))

        // A code read from an SMS that the server refuses is corrected from its last digit.
        waiting.onCodeRetrievedFromSms("123450")
        idle()
        val input = waiting.findViewById<EditText>(R.id.dummyInput)
        // One delete key press removes the last digit: "123450" becomes "12345".
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertEquals("12345", input.text.toString())
    }

    @Test
    fun registerFormLeadsToPinDefinitionWhichSignsUp() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java, enterCode(NEW_PHONE)).setup().get()
        val container = register.findViewById<View>(R.id.continueButtonContainer)
        register.findViewById<InputView>(R.id.inputFirstName).text = "Sara"
        register.findViewById<InputView>(R.id.inputSurname).text = "Mansour"
        // Focusing the birth-date field opens a date dialog; confirming it accepts the date it
        // opens with.
        focus(register, R.id.inputBirthDate)
        register.dialog().requireView().findViewById<View>(R.id.confirmButton).performClick()
        idle()
        register.findViewById<View>(R.id.genderFemaleOption).performClick()
        focus(register, R.id.inputResidence)
        (register.dialog().requireView().findViewById<ViewGroup>(R.id.optionsContainer)).getChildAt(2).performClick()
        idle()
        register.findViewById<InputView>(R.id.inputResidenceId).text = "P1234567"
        register.findViewById<InputView>(R.id.inputEmail).text = "sara@mail"
        // The continue button's container stays hidden until every field is valid; an e-mail
        // without a dot after the @ keeps it hidden.
        assertEquals(View.GONE, container.visibility)
        register.findViewById<InputView>(R.id.inputEmail).text = "sara@mail.example"
        assertEquals(View.VISIBLE, container.visibility)

        register.findViewById<View>(R.id.continueButton).performClick()
        // Continue opens the PIN screen in REGISTER mode to define the PIN.
        val definition = shadowOf(register).nextStartedActivity
        assertEquals(PinMode.REGISTER, definition.getSerializableExtra("extra_pin_mode"))
        // Set before the PIN screen is built so it finds biometrics available and offers them.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val pin = Robolectric.buildActivity(PinActivity::class.java, definition).setup().get()
        enterPin(pin, "1357")
        enterPin(pin, "2468")
        // Two different PINs do not match, so the screen shows the mismatch error and asks again.
        assertTrue(pin.dialogTexts().contains(pin.getString(R.string.error_pins_not_matching)))
        enterPin(pin, "1357")
        enterPin(pin, "1357")
        // The phone can authenticate biometrically, so the screen offers it before signing up.
        pin.dialog().requireView().findViewById<View>(R.id.positiveButton).performClick()
        idle()
        assertTrue(pin.isFinishing)
        assertTrue(get<UserRepository>().isBiometricAuthEnabledOnApp())
        // Signing up stores a session with a token and the registration's name and document
        // number.
        val session = get<SessionRepository>().getSession()!!
        assertTrue(session.accessToken.isNotEmpty())
        assertEquals("Sara", session.user?.name)
        assertEquals("P1234567", session.user?.passportNumber)
        // The registration screen finishes once sign-up is done.
        assertTrue(register.isFinishing)
    }

    @Test
    fun pinLoginSignsInOrShowsServerMessageAndSendsRecoveryMail() {
        val pin = Robolectric.buildActivity(PinActivity::class.java, enterCode(LAYLA)).setup().get()
        enterPin(pin, "9999")
        // A wrong PIN shows the server's own message and leaves the screen open.
        assertTrue(pin.dialogTexts().contains("Wrong PIN."))
        assertFalse(pin.isFinishing)
        enterPin(pin, "1234")
        assertTrue(pin.isFinishing)
        val session = get<SessionRepository>().getSession()!!
        assertEquals("Layla", session.user?.name)
        // A successful login stores the profile together with the PIN that was typed.
        assertEquals("1234", session.user?.pin)

        val forgot = Robolectric.buildActivity(PinActivity::class.java, enterCode(LAYLA)).setup().get()
        // On the login PIN screen, forgot-PIN sends the recovery e-mail at once, without the
        // confirmation the lock screen asks for below.
        forgot.findViewById<View>(R.id.forgotPin).performClick()
        assertTrue(forgot.dialogTexts().contains("layla.haddad@mail.example"))
        assertNotNull(server.lastRecoveryToken)
    }

    @Test
    fun pinUnlockComparesWithSessionAndForgotPinSignsOut() {
        signIn(LAYLA, "1234")
        // Built without a user, so the lock checks the typed PIN against the stored session.
        val lock = Robolectric.buildActivity(PinActivity::class.java, PinActivity.getIntent(app, null)).setup().get()
        enterPin(lock, "4321")
        assertFalse(lock.isFinishing)
        // A wrong PIN is cleared from the view so the next one starts empty.
        assertEquals("", lock.findViewById<PinView>(R.id.pinView).text.toString())
        enterPin(lock, "1234")
        assertTrue(lock.isFinishing)

        val again = Robolectric.buildActivity(PinActivity::class.java, PinActivity.getIntent(app, null)).setup().get()
        again.findViewById<View>(R.id.forgotPin).performClick()
        // On the lock screen, forgot-PIN first asks for confirmation, and confirming signs out and
        // sends the recovery e-mail.
        again.dialog().requireView().findViewById<View>(R.id.positiveButton).performClick()
        assertTrue(again.dialogTexts().contains("layla.haddad@mail.example"))
        assertNotNull(server.lastRecoveryToken)
        assertNull(get<SessionRepository>().getSession())
    }

    @Test
    fun pinRecoveryAndRefreshUseTheLinkToken() {
        // Omar has no PIN: the code screen's forgot-PIN request e-mails him a recovery link.
        typeCode(codeScreen(OMAR), server.lastOtp(OMAR)!!)
        // The PIN screen takes its token from the link's data, built here with the token the
        // server just issued.
        val recover = Robolectric.buildActivity(PinActivity::class.java, link("recovery", server.lastRecoveryToken!!, PinMode.RECOVER)).setup().get()
        enterPin(recover, "2468")
        enterPin(recover, "2468")
        assertTrue(recover.isFinishing)
        // Setting a PIN through recovery signs the phone's owner in.
        assertEquals("Omar", get<SessionRepository>().getSession()?.user?.name)

        server.expireSessions()
        // A profile request is made to fail on the expired session; onErrorReturnItem turns the
        // error into an empty user so blockingGet does not throw, and the refresh token is read
        // afterwards.
        get<UserRepository>().getUserProfile().onErrorReturnItem(UserModel()).blockingGet()
        val refresh = Robolectric.buildActivity(PinActivity::class.java, link("refresh", server.lastRefreshToken!!, PinMode.REFRESH)).setup().get()
        // Captured once the refresh screen is set up and before the PIN is entered, so the next
        // check compares against the session it started with.
        val expired = get<SessionRepository>().getSession()?.accessToken
        enterPin(refresh, "2468")
        assertTrue(refresh.isFinishing)
        // Entering the PIN through the refresh link stores a new token, which then works for the
        // profile request.
        assertNotEquals(expired, get<SessionRepository>().getSession()?.accessToken)
        assertEquals("Omar", get<UserRepository>().getUserProfile().blockingGet().name)
    }

    @Test
    fun onboardingSlidesWithSkipOrClose() {
        // The first-run variant shows skip and hides close; the variant opened with false shows
        // close instead.
        val firstRun = Robolectric.buildActivity(OnBoardActivity::class.java, OnBoardActivity.getIntent(app, true)).setup().get()
        // The slide controls are checked only after the intro animation has finished.
        waitForIntro(firstRun)
        val pager = firstRun.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter?.count)
        assertEquals(3, firstRun.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(View.VISIBLE, firstRun.findViewById<View>(R.id.skipButton).visibility)
        assertEquals(View.GONE, firstRun.findViewById<View>(R.id.closeButton).visibility)
        firstRun.findViewById<View>(R.id.nextButton).performClick()
        // The pager changes page through a scroll animation, which only moves on as frames are
        // drawn.
        drawFrames(firstRun)
        assertEquals(1, pager.currentItem)
        swipeToNextPage(pager)
        assertEquals(2, pager.currentItem)
        // The last page hides next and shows the login button, which opens login and finishes
        // onboarding.
        assertEquals(View.INVISIBLE, firstRun.findViewById<View>(R.id.nextButton).visibility)
        val login = firstRun.findViewById<View>(R.id.loginButton)
        assertEquals(View.VISIBLE, login.visibility)
        login.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(firstRun).nextStartedActivity.component?.className)
        assertTrue(firstRun.isFinishing)

        val skipped = Robolectric.buildActivity(OnBoardActivity::class.java, OnBoardActivity.getIntent(app, true)).setup().get()
        skipped.findViewById<View>(R.id.skipButton).performClick()
        assertTrue(skipped.isFinishing)

        val fromProfile = Robolectric.buildActivity(OnBoardActivity::class.java, OnBoardActivity.getIntent(app, false)).setup().get()
        assertEquals(View.GONE, fromProfile.findViewById<View>(R.id.skipButton).visibility)
        fromProfile.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(fromProfile.isFinishing)
    }

    @Test
    fun notificationsListMarksReadAndRefreshes() {
        signIn(LAYLA, "1234")
        val contents = get<ContentsRepository>()
        var loads = 0
        // The main screen's presenter answers refresh requests by loading the notifications; it
        // isn't in the build yet, so this stands in for it.
        val mainStandIn = RxBus.listen(RefreshNotificationsEvent::class.java).subscribe {
            // Counts each refresh request and answers it by publishing the notifications loaded
            // from the server.
            loads++
            RxPersistentBus.sendNotificationsEvent(NotificationsEvent(contents.getNotifications().blockingGet()))
        }
        // Published before the screen exists; the persistent bus keeps it for the screen to
        // receive when it subscribes.
        RxPersistentBus.sendNotificationsEvent(NotificationsEvent(contents.getNotifications().blockingGet()))

        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.notificationsList)
        assertEquals(3, list.adapter?.itemCount)
        // All three rows are laid out, so each has a view holder to read.
        val rows = (0 until 3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals("Sample received", rows[0].findViewById<TextView>(R.id.notificationTitle).text)
        assertEquals(
            listOf(R.drawable.background_round_yellow, R.drawable.background_round_yellow, R.drawable.background_round_white),
            rows.map { shadowOf(it.background).createdFromResId }
        )
        // Opening the list marked everything read on the server; the reload that follows keeps the
        // unread marks on screen.
        assertEquals(0, contents.getNotifications().blockingGet().unread)
        // Opening the screen asked for one reload.
        assertEquals(1, loads)

        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, which is what a finished pull gesture does.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(screen.findViewById(R.id.refreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals(2, loads)
        // The pulled reload carries the server's state, in which nothing is unread any more.
        assertTrue((list.adapter as NotificationsListAdapter).notifications.none { it.isUnread })

        // After a failed load, Try again asks for the notifications again.
        val states = screen.findViewById<AnimatedViewFlipper>(R.id.mainViewFlipper)
        // A failed notifications event switches the screen to its error state.
        RxPersistentBus.sendNotificationsEvent(null, Throwable("notifications failed"))
        idle()
        states.currentView.findViewById<View>(R.id.errorButton).performClick()
        idle()
        // Try again asks for the notifications once more, and the answer brings the flipper back
        // to its first child.
        assertEquals(3, loads)
        assertEquals(0, states.displayedChild)
        // RxBus outlives the test, so the listener is disposed to keep it from answering later
        // tests.
        mainStandIn.dispose()
    }

    // ---- helpers ------------------------------------------------------------------------------

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun codeScreen(phone: String): OtpCodeActivity {
        // Requested first so lastOtp already holds a code when the screen opens.
        get<AuthRepository>().requestOtpCode(phone).blockingAwait()
        // The screen gets the prefix and the number with +971 stripped, as login passes them.
        return Robolectric.buildActivity(OtpCodeActivity::class.java, OtpCodeActivity.getIntent(app, "+971", phone.removePrefix("+971")))
            .setup().get()
    }

    private fun typeCode(screen: OtpCodeActivity, code: String) {
        val input = screen.findViewById<EditText>(R.id.dummyInput)
        // One character at a time, as typing does, so the screen handles each digit.
        code.forEach { input.append(it.toString()) }
        idle()
    }

    /** The screen that the code screen opens for this phone. */
    private fun enterCode(phone: String): Intent {
        val screen = codeScreen(phone)
        typeCode(screen, server.lastOtp(phone)!!)
        // The screen the code entry opened; its intent can be built into the next screen.
        return shadowOf(screen).nextStartedActivity
    }

    private fun enterPin(screen: PinActivity, pin: String) {
        screen.findViewById<PinView>(R.id.pinView).setText(pin)
        // Idles so the screen acts on the entered PIN before the caller checks it.
        idle()
    }

    private fun signIn(phone: String, pin: String) {
        val auth = get<AuthRepository>()
        auth.requestOtpCode(phone).blockingAwait()
        // The phone is set both as mobile and as phone on the stored user.
        val user = UserModel(mobile = phone, phone = phone, code = server.lastOtp(phone), pin = pin)
        get<SessionRepository>().saveSession(SessionModel(auth.loginUser(user).blockingGet().token, user))
    }

    private fun link(path: String, token: String, mode: PinMode) =
        PinActivity.getIntent(app, null, mode).setData(Uri.parse("unilabs_uae://app/$path/$token"))

    private fun focus(activity: Activity, inputId: Int) {
        // The InputView's inner edit text takes the focus, which is what opens the field's picker
        // dialog.
        activity.findViewById<InputView>(inputId).findViewById<View>(R.id.textInputEditText).requestFocus()
        idle()
    }

    private fun FragmentActivity.dialog(): DialogFragment {
        idle()
        // Idles so pending transactions commit, then returns the dialog added last.
        return supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
    }

    private fun FragmentActivity.dialogTexts(): String {
        idle()
        // Every dialog's text in one string, so a check can look for one phrase anywhere in them.
        return supportFragmentManager.fragments.filterIsInstance<DialogFragment>().joinToString("\n") { texts(it.requireView()) }
    }

    /**
     * Walks the view tree depth first and joins the text of every TextView; other views add
     * nothing.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString(" ") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun waitForIntro(activity: Activity) {
        // Lottie parses the animation off the main thread, then plays the intro once.
        repeat(50) {
            if (activity.findViewById<View>(R.id.iconAnimation).visibility == View.GONE) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
    }

    private fun swipeToNextPage(pager: ViewPager) {
        pager.beginFakeDrag()
        // Ten drags of a tenth of the width each move the pager one full page to the left.
        repeat(10) { pager.fakeDragBy(-pager.width / 10f) }
        pager.endFakeDrag()
        drawFrames(pager.context as Activity)
    }

    /** Draws the screen frame by frame for a second, which moves the pager's page scroll on. */
    private fun drawFrames(activity: Activity) {
        val root = activity.window.decorView
        // A bitmap as large as the window, drawn into on every frame.
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Sixty frames of 16 ms each give just under a second of looper time.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            root.draw(canvas)
        }
    }

    private companion object {
        /**
         * The registered phone with a PIN, used by most tests.
         */
        const val LAYLA = "+971501234567"
        /**
         * The registered phone without a PIN, which is sent a recovery e-mail instead.
         */
        const val OMAR = "+971559876543"
        /**
         * A phone the server does not know, which leads to registration.
         */
        const val NEW_PHONE = "+971521112233"
    }
}
