package uae.unilabs.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cr.legend.internal.networklogger.utils.NetworkLogHandler
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowInstrumentation
import stubs.server.StubServer
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.events.CountriesEvent
import uae.unilabs.data.local.rx.events.ExamSpecialtiesEvent
import uae.unilabs.data.local.rx.events.SessionEvent
import uae.unilabs.data.local.rx.events.UnitsEvent
import uae.unilabs.data.model.AgreementsModel
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.repository.auth.AuthRepository
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.data.repository.contents.ContentsRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import uae.unilabs.ui.login.LoginActivity
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.views.AnimatedViewFlipper
import uae.unilabs.views.InputView
import uae.unilabs.views.dialog.OptionsDialog

/**
 * Runs the screens against the server replacement: the server starts before each test and stops
 * after it; Koin is the application class's. Network calls run where they are subscribed (io
 * is the trampoline), their results come on the main looper, which idle() runs.
 */
abstract class ServerTest {

    protected lateinit var server: StubServer
    private val screens = ArrayList<ActivityController<out Activity>>()
    /**
     * Read when the test object is made, before startServer changes the default, so stopServer can
     * put the original back.
     */
    private val timeZone = TimeZone.getDefault()
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Looked up on each use from the Koin the application started, since stopKoin ends that Koin
     * after every test.
     */
    protected val clinics: ClinicsRepository get() = GlobalContext.get().get()
    protected val users: UserRepository get() = GlobalContext.get().get()
    protected val session: SessionRepository get() = GlobalContext.get().get()

    @Before
    fun startServer() {
        server = StubServer.start()
        // Used by touch, as phones are: a field that lets go of the focus does not take it back.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        // The app's patients and its server count days in Dubai.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"))
        // With the trampoline, io work runs at once on the subscribing thread, so blockingGet and
        // blockingAwait in the helpers finish before returning.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The log list is shared by all tests. It is cleared so that requests() counts only this
        // test's calls.
        NetworkLogHandler.networkLogsList.clear()
    }

    @After
    fun stopServer() {
        // A copy, as close() removes from screens while this loop walks it. Screens close first,
        // while Koin and the Rx hooks are still in place.
        screens.toList().forEach { close(it.get()) }
        stopKoin()
        RxJavaPlugins.reset()
        TimeZone.setDefault(timeZone)
        server.stop()
    }

    /** Signs the seed patient in as the PIN screen does: code, PIN, then the profile and consents. */
    protected fun signIn(phone: String = "+971501234567", pin: String = "1234"): UserModel {
        val auth: AuthRepository = GlobalContext.get().get()
        auth.requestOtpCode(phone).blockingAwait()
        val user = UserModel(mobile = phone, code = server.lastOtp(phone), pin = pin)
        session.saveSession(SessionModel(auth.loginUser(user).blockingGet().token, user))
        val profile = users.getUserProfile().blockingGet()
        // The PIN and consents are put on the profile before it replaces the session's user.
        profile.pin = pin
        profile.agreements = AgreementsModel(users.getUserAgreements().blockingGet())
        session.updateUser(profile)
        return profile
    }

    /** What the main screen loads for every tab: units, specialties and countries. */
    protected fun publishCatalogue() {
        val contents: ContentsRepository = GlobalContext.get().get()
        // Sent before the tabs are hosted, so a tab must pick up the last event when it
        // subscribes.
        RxPersistentBus.sendSpecialtiesEvent(ExamSpecialtiesEvent(clinics.getSpecialties().blockingGet()))
        RxPersistentBus.sendUnitsEvent(UnitsEvent(clinics.getUnits().blockingGet()))
        RxPersistentBus.sendCountriesEvent(CountriesEvent(contents.getCountries().blockingGet()))
    }

    /**
     * Runs the tasks due now and those posted up to 20 ms ahead on the looper's clock.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper until the condition holds (work on other threads may still be due). */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        // At most 300 rounds, about 3 s of real sleep and 6 s of looper time (300 × 20 ms), before
        // the test fails.
        repeat(300) {
            idle()
            if (condition()) return
            // The sleep gives other threads real time to deliver.
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    /** Starts a screen; it is closed after the test, as the buses outlive it and must not reach it. */
    protected fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A {
        val screen = Robolectric.buildActivity(type, intent).setup()
        // Kept so that the teardown closes it.
        screens += screen
        idle()
        return screen.get()
    }

    /** Makes a screen again from its saved state, as a rotation does. */
    @Suppress("UNCHECKED_CAST")
    protected fun <A : Activity> recreate(activity: A): A {
        // recreate() keeps the same controller, so close() still finds the new activity.
        val screen = screens.single { it.get() === activity }.recreate()
        idle()
        return screen.get() as A
    }

    /** Closes a screen the way the system closes a finished one. */
    protected fun close(activity: Activity) {
        // Lifecycle order: pause, stop, then destroy.
        screens.filter { it.get() === activity }.forEach { it.pause().stop().destroy() }
        screens.removeAll { it.get() === activity }
    }

    protected fun <F : Fragment> host(fragment: F): F {
        launch(AppCompatActivity::class.java).supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    /**
     * nextStartedActivity removes the intent it returns, so calls in a row see the started intents
     * in order.
     */
    protected fun nextStarted(from: android.app.Activity): Intent =
        shadowOf(from).nextStartedActivity ?: throw AssertionError("No activity was started")

    /** The app's requests seen by its network logger whose URL contains the text. */
    protected fun requests(text: String) = NetworkLogHandler.networkLogsList.filter { text in it.request.url.toString() }

    /** A tab's not-verified state offers customer support; its guest state offers the login. */
    protected fun assertNotVerifiedAndGuestStates(tab: Fragment, user: UserModel) {
        val states = tab.requireView().findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper)
        session.updateUser(user.apply { verified = false })
        // The session's user is changed and the change is published; the tab follows the event.
        RxBus.publish(SessionEvent(user))
        waitFor("the not-verified state") { states.currentView.id == R.id.notVerifiedView }
        states.currentView.findViewById<View>(R.id.errorButton).performClick()
        assertEquals(CustomerSupportActivity::class.java.name, nextStarted(tab.requireActivity()).component?.className)
        session.deleteSession()
        waitFor("the guest state") { states.currentView.id == R.id.notLoggedInView }
        states.currentView.findViewById<View>(R.id.errorButton).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(tab.requireActivity()).component?.className)
    }

    /** Books an exam for the signed-in patient, from tomorrow on (the server's days are Dubai's). */
    protected fun book(unitId: Int = 252, examTypeId: String = "101") =
        clinics.requestExam(ExamBody(examTypeId = examTypeId, unitId = unitId, prefDate = tomorrow())).blockingAwait()

    /**
     * 86,400,000 ms is 24 hours. Dubai keeps one offset all year, so this is always the next
     * calendar day there. Locale.ENGLISH keeps the eight digits ASCII.
     */
    protected fun tomorrow(): String = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Dubai") }
        .format(Date(System.currentTimeMillis() + 86_400_000L))

    /** Touches the field of an input view, which gives it focus and opens its picker. */
    protected fun InputView.focus() {
        findViewById<View>(R.id.textInputEditText).requestFocus()
        idle()
    }

    protected fun InputView.type(text: String) {
        findViewById<EditText>(R.id.textInputEditText).setText(text)
        idle()
    }

    /** The visible texts of a view and its children, in layout order. */
    protected fun View.texts(): List<String> = when {
        // Hidden and gone views give no text, and empty texts are dropped.
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOfNotNull(text?.toString()?.takeIf { it.isNotEmpty() })
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** The texts of one row of a list, bound the way the list binds it. */
    protected fun RecyclerView.row(position: Int): View {
        val adapter = adapter!!
        // A new holder bound outside the list. Any position can be read, including rows off the
        // screen, but the view is not one of the list's children.
        val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * The attached row of the list at the position, or the first one showing the text; a row off
     * the screen is attached by laying the list out on a larger area.
     */
    protected fun RecyclerView.attachedRow(position: Int = -1, text: String? = null): View {
        fun find() = (0 until childCount).map { getChildAt(it) }
            .firstOrNull { if (text == null) getChildAdapterPosition(it) == position else text in it.texts() }
        return find() ?: run {
            // 20,000 px in both directions is room enough to lay out and attach every row of these
            // lists.
            measure(View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 20_000, 20_000)
            find()
        } ?: throw AssertionError("No row ${text ?: position} in ${(0 until childCount).map { getChildAt(it).texts() }}")
    }

    /** The dialog of this type shown by the fragment manager, with its view. */
    protected inline fun <reified D : Fragment> FragmentManager.dialog(): D {
        idle()
        // The most recently added dialog of the type wins, so one left from an earlier tap is
        // passed over.
        return fragments.filterIsInstance<D>().lastOrNull() ?: throw AssertionError("No ${D::class.java.simpleName} is shown")
    }

    /** Taps the positive button of the confirmation dialog shown by the fragment manager. */
    protected fun FragmentManager.confirm() {
        dialog<OptionsDialog>().requireView().findViewById<View>(R.id.positiveButton).performClick()
        idle()
    }

    /** The refresh that a pull on the layout starts. */
    protected fun SwipeRefreshLayout.pull() {
        // The listener is private, and setting isRefreshing does not call it. So it is read by
        // reflection and called as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener
        // Set first, as a real pull shows the spinner before the listener runs.
        isRefreshing = true
        listener.onRefresh()
        idle()
    }
}
