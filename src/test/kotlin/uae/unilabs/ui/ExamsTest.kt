/*
 * Drives the exam screens under Robolectric against the backend that the base class exposes as
 * users and clinics. It covers the exams list with paging and pull-to-refresh, the details screen
 * with its QR code, calendar intent and cancellation, and the request flow with its three paths.
 * Each test signs in and seeds bookings or a catalogue, then launches or hosts a screen and clicks
 * through its views. It checks both what is shown and what the server holds afterwards. Loads that
 * finish later are awaited with waitFor or idle before any assertion. The request-flow helpers
 * wrap each step fragment in Step and pick values through the dialog that each field opens on
 * focus.
 */
package uae.unilabs.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.ReloadExamsEvent
import uae.unilabs.data.local.rx.events.SelectedExamEvent
import uae.unilabs.data.local.rx.events.SelectedUnitEvent
import uae.unilabs.data.model.UnitModel
import uae.unilabs.ui.exams.ExamsFragment
import uae.unilabs.ui.exams.details.ExamDetailsActivity
import uae.unilabs.ui.exams.request.RequestExamActivity
import uae.unilabs.ui.exams.request.expo.RequestExamExpoDetailsFragment
import uae.unilabs.ui.exams.request.info.job.RequestExamJobInfoFragment
import uae.unilabs.ui.exams.request.info.personal.RequestExamPersonalInfoFragment
import uae.unilabs.ui.exams.request.location.RequestExamChooseLocationFragment
import uae.unilabs.ui.units.UnitsActivity
import uae.unilabs.ui.units.UnitsFragment
import uae.unilabs.utils.extension.convertFromApiFormatToDisplayFormat
import uae.unilabs.views.InputView
import uae.unilabs.views.OptionView
import uae.unilabs.views.dialog.CountriesDialog
import uae.unilabs.views.dialog.DatePickerDialog
import uae.unilabs.views.dialog.ItemsListDialog
import uae.unilabs.views.dialog.LoadingDialog
import uae.unilabs.views.dialog.OptionsBottomDialog

/**
 * Robolectric runs the activities, fragments and dialogs on the JVM, so clicks and lifecycle
 * happen without a device.
 */
@RunWith(RobolectricTestRunner::class)
class ExamsTest : ServerTest() {

    @Test
    fun examsTabGroupsByStatusLoadsTheNextPageOnScrollRefreshesAndShowsGuestAndNotVerifiedStates() {
        val user = signIn()
        publishCatalogue()
        // Pages hold 100 exams: 101 bookings put one of them and the seed's completed exam on page 2.
        repeat(101) { book() }
        val fragment = host(ExamsFragment.newInstance())
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.examsList)
        // The first page holds 100 exams; the count of 102 also includes the rows around them, one
        // of which is the Scheduled header.
        waitFor("the first page") { list.adapter?.itemCount == 102 }
        // headers() keeps only the rows whose view type is 0 and reads their single text. While no
        // completed exam is loaded, Scheduled is the only header.
        assertEquals(listOf("Scheduled"), list.headers())
        val add = view.findViewById<View>(R.id.addExam)
        assertTrue(add.isShown)

        // Scrolling far past the end reaches the bottom of the list, which is what makes the next
        // page load.
        list.scrollBy(0, 100_000)
        // Page 2 adds the 101st scheduled exam, the seed's completed exam and a Completed header:
        // 102 + 3 = 105.
        waitFor("the second page") { list.adapter?.itemCount == 105 }
        assertEquals(listOf("Scheduled", "Completed"), list.headers())
        // Exactly one page-2 request shows that the many scroll callbacks from one long scroll do
        // not fetch that page twice.
        assertEquals(1, requests("schedules?page=2&pageSize=100").size)

        // A pull reloads the first page; a booking cancelled meanwhile is gone.
        val scheduled = lastBooking()
        // The cancel goes straight to the server, so the screen can only learn of it through the
        // pull.
        clinics.cancelExam(scheduled.qrCode!!).blockingAwait()
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).pull()
        // The cancel leaves 100 scheduled exams, which exactly fill the reloaded first page. That
        // is why the count falls back to 102 rather than staying at 105.
        waitFor("the reload") { list.adapter?.itemCount == 102 }
        // The refresh spinner must have stopped once the reload has landed.
        assertTrue(!view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing)

        assertNotVerifiedAndGuestStates(fragment, user)
        assertFalse(add.isShown) // a guest is offered only the login
    }

    @Test
    fun examDetailsShowTheExamWithItsUnitAndQrCodeAddToCalendarAndCancelTheBooking() {
        signIn()
        book(examTypeId = "102")
        // isExamScheduled passes over the seed's completed exam, so this is the booking just made.
        val exam = users.getUserExams(1, 10).blockingGet().first { it.isExamScheduled }
        // Counts ReloadExamsEvent posts, so the test can show that cancelling asks the list to
        // reload exactly once.
        var reloads = 0
        val reload = RxBus.listen(ReloadExamsEvent::class.java).subscribe { reloads++ }
        // The intent built below carries no exam, so the screen takes it from the bus; the publish
        // has to come before the launch.
        RxBus.publish(SelectedExamEvent(exam))
        val activity = launch(ExamDetailsActivity::class.java, ExamDetailsActivity.getIntent(app))
        val address = activity.findViewById<TextView>(R.id.unitAddress)
        // The unit arrives separately from the exam, so its address is awaited before any other
        // unit field is read.
        waitFor("the unit") { address.text == "Building 64, Al Razi, Dubai Healthcare City, Dubai" }
        assertEquals("Lipid profile", activity.findViewById<TextView>(R.id.titleLabel).text)
        assertEquals(exam.examDate.convertFromApiFormatToDisplayFormat(), activity.findViewById<TextView>(R.id.subtitleLabel).text)
        assertEquals("Dubai Healthcare City Laboratory", activity.findViewById<TextView>(R.id.unitName).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.unitMapContainer).visibility)
        assertEquals(exam.preparations, activity.findViewById<TextView>(R.id.examComments).text)
        // The QR image is set after the screen is shown, so the test waits for a drawable before
        // reading its pixels.
        waitFor("the QR code") { activity.findViewById<ImageView>(R.id.qrCode).drawable != null }
        assertEquals(exam.qrCode, activity.findViewById<TextView>(R.id.qrCodeNumber).text)
        // Decoding the bitmap with ZXing checks that the image really encodes exam.qrCode, not
        // just that some image sits next to the right number.
        val qr = (activity.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals(exam.qrCode, MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        activity.findViewById<View>(R.id.addToCalendarContainer).performClick()
        // nextStarted returns the intent the screen started. It must be a calendar insert carrying
        // the exam name as title and the unit name as location.
        val calendar = nextStarted(activity)
        assertEquals(Intent.ACTION_INSERT, calendar.action)
        assertEquals("Lipid profile", calendar.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Dubai Healthcare City Laboratory", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION))

        // Cancelling first asks for confirmation; the activity finishes only once that is
        // accepted.
        activity.findViewById<View>(R.id.cancelExam).performClick()
        activity.supportFragmentManager.confirm()
        assertTrue(activity.isFinishing)
        assertEquals(1, reloads)
        // The booking must be gone on the server too, not only from this screen.
        assertTrue(users.getUserExams(1, 10).blockingGet().none { it.qrCode == exam.qrCode })
        reload.dispose()
    }

    @Test
    fun requestingAnExamPostsFromStepOneForARegularUnitAndFromTheLastStepForTheOthers() {
        signIn()
        publishCatalogue()

        // A regular unit, picked in the unit picker.
        var activity = start()
        var step = activity.step(RequestExamChooseLocationFragment.TAG)
        step.findViewById<InputView>(R.id.examLocation).focus()
        // Focusing the location field starts UnitsActivity. The captured intent is launched by
        // hand to act as the picker.
        val picker = launch(UnitsActivity::class.java, nextStarted(activity))
        val units = (picker.supportFragmentManager.fragments.single { it is UnitsFragment }).requireView()
            .findViewById<RecyclerView>(R.id.unitsList)
        // All seven units are awaited before the first row is clicked.
        waitFor("the units") { units.adapter?.itemCount == 7 }
        units.attachedRow(0).findViewById<View>(R.id.selectUnit).performClick()
        idle()
        // Picking a unit finishes the picker. Closing it hands control back to the request flow,
        // which then shows the chosen unit's name.
        assertTrue(picker.isFinishing)
        close(picker)
        assertEquals("Dubai Healthcare City Laboratory", step.findViewById<InputView>(R.id.examLocation).text)
        step.pickExamTypeAndDate("Lipid profile")
        // Another unit clears the exam type, which belongs to a unit; back at the first one, its
        // exam types come from the presenter's cache and no spinner stays.
        RxBus.publish(SelectedUnitEvent(unitOf(253)))
        // idle lets the unit change reach the step before the cleared type is checked.
        idle()
        assertEquals("", step.findViewById<InputView>(R.id.examType).text)
        RxBus.publish(SelectedUnitEvent(unitOf(252)))
        idle()
        step.pickExamTypeAndDate("Lipid profile")
        assertTrue(step.fragment.childFragmentManager.fragments.none { it is LoadingDialog })
        // On this path the flow posts from its first step, so nationality is picked here rather
        // than on a personal-info step.
        step.findViewById<InputView>(R.id.examUserNationality).focus()
        step.fragment.childFragmentManager.dialog<CountriesDialog>().requireView()
            .findViewById<RecyclerView>(R.id.countriesList).attachedRow(text = "Indian").performClick()
        idle()
        // Advance asks for confirmation in the step's child fragment manager. Accepting it posts
        // the booking and finishes the flow.
        step.findViewById<View>(R.id.advanceButton).performClick()
        step.fragment.childFragmentManager.confirm()
        assertTrue(activity.isFinishing)
        var posted = lastBooking()
        // The name was never typed in this flow. Nationality is posted as the list's value, not
        // its label: Indian is sent as 2.
        assertEquals(listOf("Lipid profile", "252", "Layla Haddad", "2"), listOf(posted.examName, posted.unitId.toString(), posted.name, posted.nationality))

        // A drive-through unit goes on to personal and job information, and the job step posts.
        activity = start(unitOf(257))
        // Passing the unit in the intent presets the location, so this run opens no picker.
        activity.step(RequestExamChooseLocationFragment.TAG).run {
            pickExamTypeAndDate("COVID-19 PCR test")
            findViewById<View>(R.id.advanceButton).performClick()
            idle()
        }
        activity.step(RequestExamPersonalInfoFragment.TAG).run {
            pickCountry(R.id.userNationality, "Indian")
            pickOption(R.id.userResidence, "Resident")
            findViewById<InputView>(R.id.userHomeAddress).type("Villa 3, Al Qusais")
            findViewById<View>(R.id.advanceButton).performClick()
            idle()
        }
        activity.step(RequestExamJobInfoFragment.TAG).run {
            findViewById<InputView>(R.id.jobTitle).type("Driver")
            findViewById<InputView>(R.id.companyName).type("Gulf Transport")
            findViewById<InputView>(R.id.workAddress).type("Depot 2, Al Qusais")
            pickOption(R.id.riskPriority, "High")
            pickOption(R.id.mainOccupation, "Office worker")
            pickOption(R.id.liveInLaborCamp, "No")
            pickOption(R.id.specificOccupation, "Employee")
            pickOption(R.id.travelledLately, "Yes")
            pickCountry(R.id.travelledCountry, "India")
            // pickDate accepts the picker's preset date for both ends of the trip.
            pickDate(R.id.travelledStartDate)
            pickDate(R.id.travelledEndDate)
            findViewById<View>(R.id.advanceButton).performClick()
            fragment.childFragmentManager.confirm()
        }
        assertTrue(activity.isFinishing)
        posted = lastBooking()
        // Some answers are posted as codes and some as labels. The labor-camp No becomes N while
        // travelledLately keeps Yes, and India as the travelled country posts 2, the same value as
        // Indian nationality.
        assertEquals(
            listOf("COVID-19 PCR test", "2", "Resident", "Villa 3, Al Qusais", "Driver", "Gulf Transport", "Depot 2, Al Qusais",
                "High", "Office worker", "N", "Employee", "Yes", "2"),
            listOf(posted.examName, posted.nationality, posted.residency, posted.homeAddress, posted.jobTitle, posted.companyName,
                posted.workAddress, posted.riskPriority, posted.mainOccupation, posted.liveInLaborCamp, posted.occupation,
                posted.travelledLately, posted.travelledCountry)
        )

        // An Expo visitor skips the job step: personal information, then the Expo details post.
        activity = start(unitOf(513))
        activity.step(RequestExamChooseLocationFragment.TAG).run {
            pickExamTypeAndDate("COVID-19 PCR test")
            pickOption(R.id.expoStaff, "No")
            findViewById<View>(R.id.advanceButton).performClick()
            idle()
        }
        activity.step(RequestExamPersonalInfoFragment.TAG).run {
            pickCountry(R.id.userNationality, "Indian")
            pickOption(R.id.userResidence, "Visitor")
            findViewById<InputView>(R.id.userHomeAddress).type("Hotel 9, Dubai South")
            // Unlike the resident run, this visitor also gives an address country and city.
            pickCountry(R.id.userAddressCountry, "India")
            pickOption(R.id.userAddressCity, "Dubai")
            findViewById<View>(R.id.advanceButton).performClick()
            idle()
        }
        // The job step is never added on this path, not merely hidden.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(RequestExamJobInfoFragment.TAG))
        activity.step(RequestExamExpoDetailsFragment.TAG).run {
            pickOption(R.id.visitedExpo, "Yes")
            pickOption(R.id.livingInExpo, "No")
            pickOption(R.id.testingPurpose, "Visiting Expo")
            pickOption(R.id.ticketType, "One day")
            findViewById<InputView>(R.id.ticketNumber).type("T-4471")
            findViewById<View>(R.id.advanceButton).performClick()
            fragment.childFragmentManager.confirm()
        }
        assertTrue(activity.isFinishing)
        posted = lastBooking()
        // On this path Yes and No answers post as Y and N, and the city label Dubai posts as
        // DUBAI.
        assertEquals(
            listOf("513", "N", "2", "DUBAI", "Y", "N", "Visiting Expo", "One day", "T-4471"),
            listOf(posted.unitId.toString(), posted.isExpoStaff, posted.addressCountry, posted.addressCity, posted.visitedExpo,
                posted.livingInExpo, posted.testingPurpose, posted.ticketType, posted.ticketNumber)
        )
    }

    // region helpers of the request flow
    private class Step(val fragment: androidx.fragment.app.Fragment) {
        /**
         * requireView throws while the fragment has no view, so a lookup fails at once if the step
         * is no longer shown.
         */
        fun <T : View> findViewById(id: Int): T = fragment.requireView().findViewById(id)
    }

    /**
     * The request activity from the previous start() call, kept so the next start() can close it
     * first.
     */
    private var flow: RequestExamActivity? = null

    /** Starts the request flow, after the one before it has closed as the system closes a finished screen. */
    private fun start(unit: UnitModel? = null): RequestExamActivity {
        flow?.let(::close)
        return launch(RequestExamActivity::class.java, RequestExamActivity.getIntent(app, unit, "Test")).also { flow = it }
    }

    private fun RequestExamActivity.step(tag: String): Step {
        // idle runs first, so a step added by the last advance click is in place before the tag
        // lookup.
        idle()
        // A missing step fails with its tag here, rather than as a null dereference later.
        return Step(supportFragmentManager.findFragmentByTag(tag) ?: throw AssertionError("No step $tag"))
    }

    private fun unitOf(id: Int) = clinics.getUnit(id).blockingGet()

    /**
     * The booking with the highest id counts as the latest, and a null id counts as 0. An empty
     * first page of 10 fails on the !!.
     */
    private fun lastBooking() = users.getUserExams(1, 10).blockingGet().maxByOrNull { it.id ?: 0 }!!

    private fun Step.pickExamTypeAndDate(examType: String) {
        // Focusing the field opens the unit's exam types in an ItemsListDialog, and the row
        // showing the given text is clicked.
        findViewById<InputView>(R.id.examType).focus()
        fragment.childFragmentManager.dialog<ItemsListDialog>().requireView()
            .findViewById<RecyclerView>(R.id.itemsList).attachedRow(text = examType).performClick()
        idle()
        pickDate(R.id.examDate)
    }

    private fun Step.pickDate(field: Int) {
        findViewById<InputView>(field).focus()
        // Confirms without moving the picker, so the dialog's preset date is the one used.
        fragment.childFragmentManager.dialog<DatePickerDialog>().requireView().findViewById<View>(R.id.confirmButton).performClick()
        idle()
    }

    private fun Step.pickCountry(field: Int, text: String) {
        findViewById<InputView>(field).focus()
        fragment.childFragmentManager.dialog<CountriesDialog>().requireView()
            .findViewById<RecyclerView>(R.id.countriesList).attachedRow(text = text).performClick()
        idle()
    }

    private fun Step.pickOption(field: Int, text: String) {
        findViewById<InputView>(field).focus()
        val container = fragment.childFragmentManager.dialog<OptionsBottomDialog>().requireView()
            .findViewById<android.view.ViewGroup>(R.id.optionsContainer)
        (0 until container.childCount).map { container.getChildAt(it) as OptionView }.single { it.text == text }.performClick()
        idle()
    }
    // endregion

    private fun RecyclerView.headers() = (0 until adapter!!.itemCount).filter { adapter!!.getItemViewType(it) == 0 }
        .map { row(it).texts().single() }
}
