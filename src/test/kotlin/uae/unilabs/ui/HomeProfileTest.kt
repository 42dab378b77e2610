/*
 * Drives the home and profile tabs, the personal information screen and the customer support
 * screen with Robolectric, against the stub server that the shared base class starts for each
 * test. Most tests sign the seed patient in first. Where a tab needs units or specialties, the
 * catalogue is published before the screen is hosted, because the tabs read those from the
 * persistent bus. Taps go to real views. The main looper is then idled, or polled with waitFor,
 * until the asynchronous server results arrive. Each outcome is read back from the views, the
 * started intents, the repositories or the stub server's records.
 */
package uae.unilabs.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.graphics.Bitmap
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import uae.unilabs.R
import uae.unilabs.ui.exams.request.RequestExamActivity
import uae.unilabs.ui.home.HomeFragment
import uae.unilabs.ui.notifications.NotificationsActivity
import uae.unilabs.ui.profile.ProfileFragment
import uae.unilabs.ui.profile.personal.PersonalInfoActivity
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.ui.units.UnitsActivity
import uae.unilabs.ui.units.UnitsFragment
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.getBitmapOperation
import uae.unilabs.views.AnimatedViewFlipper
import uae.unilabs.views.InputView
import uae.unilabs.views.dialog.OptionsBottomDialog
import uae.unilabs.views.dialog.OptionsDialog

@RunWith(RobolectricTestRunner::class)
class HomeProfileTest : ServerTest() {

    @Test
    fun homeTabGreetsShowsTheShortcutsAndUpToThreeUpcomingExamsAndResultsAndAGuestState() {
        signIn()
        publishCatalogue()
        // Four bookings is one more than the home tab lists, so the count of three below shows the
        // cap rather than the number of bookings.
        repeat(4) { book() }
        val fragment = host(HomeFragment.newInstance())
        val view = fragment.requireView()
        val exams = view.findViewById<android.view.ViewGroup>(R.id.examsContainer)
        // The exams arrive asynchronously, so the looper is polled until the container holds its
        // three rows before anything else is read.
        waitFor("the exams") { exams.childCount == 3 }
        assertEquals("Hello, Layla", view.findViewById<TextView>(R.id.userGreeting).text)
        assertEquals(3, view.findViewById<android.view.ViewGroup>(R.id.resultsContainer).childCount)
        // The network logger's recorded URL shows that upcoming exams are asked for with a page
        // size of three.
        assertTrue(requests("schedules?page=1&pageSize=3").isNotEmpty())

        val shortcuts = view.findViewById<RecyclerView>(R.id.actionsList)
        // row() binds a fresh holder for each position, so all four shortcuts are read even when
        // some are off screen; single() also requires each shortcut to show exactly one visible
        // text.
        assertEquals(listOf("Schedule exam", "Results", "Map", "Customer support"), (0 until 4).map { shortcuts.row(it).texts().single() })
        // The click goes to a row laid out inside the list, not to a detached copy made by row().
        shortcuts.attachedRow(0).performClick()
        // The start may wait on the looper, so the shadow's queue is only peeked here, and
        // nextStarted then takes the intent off it.
        waitFor("the request screen") { shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null }
        assertEquals(RequestExamActivity::class.java.name, nextStarted(fragment.requireActivity()).component?.className)
        val bell = view.findViewById<View>(R.id.notificationsIcon)
        assertEquals(View.VISIBLE, bell.visibility)
        bell.performClick()
        assertEquals(NotificationsActivity::class.java.name, nextStarted(fragment.requireActivity()).component?.className)

        // The tab reacts to the deleted session without being recreated; the greeting is removed
        // with GONE, while the bell uses INVISIBLE and so keeps its space in the layout.
        session.deleteSession()
        waitFor("the guest state") { view.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper).currentView.id == R.id.notLoggedInErrorView }
        assertEquals(View.GONE, view.findViewById<View>(R.id.userGreeting).visibility)
        assertEquals(View.INVISIBLE, bell.visibility)
    }

    @Test
    fun profileTabShowsTheUserSavesAvatarAndConsentsSwitchesBiometricsPicksTheFavouriteSendsFeedbackAndLogsOut() {
        signIn()
        publishCatalogue()
        val fragment = host(ProfileFragment.newInstance())
        val view = fragment.requireView()
        // The first text is the initials of the signed-in profile's name, the second the full
        // name.
        assertEquals(listOf("LH", "Layla Haddad"), listOf(view.findViewById<TextView>(R.id.name).text, view.findViewById<TextView>(R.id.userName).text))

        // A new picture from the camera, confirmed, is saved to the server.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission already granted, the camera option goes straight to the capture
        // intent instead of asking.
        view.findViewById<View>(R.id.profilePictureContainer).performClick()
        val options = fragment.childFragmentManager.dialog<OptionsBottomDialog>().requireView()
            .findViewById<android.view.ViewGroup>(R.id.optionsContainer)
        // The first option is the camera one, as the capture action asserted below shows.
        options.getChildAt(0).performClick()
        idle()
        // The result-intent record keeps the request code, so receiveResult can route the picture
        // back to the fragment that asked.
        val camera = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A capture intent with no output file returns its picture as a small bitmap in the "data"
        // extra, faked here with an 8 by 8 image.
        shadowOf(fragment.requireActivity()).receiveResult(
            camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        )
        waitFor("the confirmation") { fragment.childFragmentManager.fragments.any { it is OptionsDialog } }
        // The picture is uploaded only once the confirmation is accepted; the profile read back
        // from the server then carries a non-empty avatar.
        fragment.childFragmentManager.confirm()
        assertTrue(users.getUserProfile().blockingGet().avatar.isNotEmpty())
        // A stored avatar that is no picture is an error, so the default photo shows.
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as a phone decodes
        "aGVsbG8=".getBitmapOperation().test().assertError(Throwable::class.java)

        // Toggling the marketing consent is sent to the server at once, and the agreement read
        // back is now on.
        view.findViewById<View>(R.id.marketingCheckbox).performClick()
        idle()
        assertTrue(users.getUserAgreements().blockingGet().single { it.title == "MARKETING" }.status == true)

        // A tap anywhere on the row flips the switch and makes biometrics the main sign-in method
        // stored by the user repository.
        view.findViewById<View>(R.id.biometricContainer).performClick()
        assertTrue(view.findViewById<CompoundButton>(R.id.biometricSwitch).isChecked)
        assertTrue(users.isBiometricAuthMainMethod())

        view.findViewById<View>(R.id.favoriteUnit).performClick()
        // The picker learns from its intent that it chooses the favourite unit; that same intent
        // is then launched to act as the picker.
        val pickerIntent = nextStarted(fragment.requireActivity())
        assertEquals(Constants.UnitSelectionMode.FAVORITE, pickerIntent.getSerializableExtra("extra_selection_mode"))
        val picker = launch(UnitsActivity::class.java, pickerIntent)
        val cards = picker.supportFragmentManager.fragments.single { it is UnitsFragment }.requireView().findViewById<RecyclerView>(R.id.unitsList)
        // With no filter applied, the picker lists all seven units of the published catalogue.
        waitFor("the picker's units") { cards.adapter?.itemCount == 7 }
        cards.attachedRow(text = "Al Barsha Clinic").findViewById<View>(R.id.selectUnit).performClick()
        idle()
        // The choice made in the separate picker activity reaches the profile tab's label without
        // the test reloading the tab.
        assertEquals("Al Barsha Clinic", view.findViewById<TextView>(R.id.favoriteUnitLabel).text)

        view.findViewById<View>(R.id.rateApp).performClick()
        val feedback = fragment.childFragmentManager.dialog<OptionsBottomDialog>().requireView()
        feedback.findViewById<View>(R.id.goodFeedback).performClick()
        feedback.findViewById<EditText>(R.id.feedbackInput).setText("Quick results")
        feedback.findViewById<View>(R.id.sendButton).performClick()
        idle()
        // The stub server records each feedback it receives, so a list of exactly one entry shows
        // that a single send reached it with the chosen rating and comment.
        assertEquals(listOf("GOOD" to "Quick results"), server.feedback.map { it.rating to it.comment })

        view.findViewById<View>(R.id.logoutOption).performClick()
        // Logging out asks first; confirming clears the session, and the tab switches to its guest
        // layout.
        fragment.childFragmentManager.confirm()
        assertFalse(session.isUserLoggedIn())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.guestContainer).visibility)
    }

    @Test
    fun personalInfoSavesTheAddressCityAndZipCodeAndAsksBeforeLeavingUnsavedEdits() {
        signIn()
        // The first name is filled from the signed-in profile before any edit.
        var activity = launch(PersonalInfoActivity::class.java, PersonalInfoActivity.getIntent(app))
        assertEquals("Layla", activity.findViewById<InputView>(R.id.inputFirstName).text)
        activity.findViewById<InputView>(R.id.inputAddress).type("Villa 7, Al Wasl Road")
        activity.findViewById<InputView>(R.id.inputCity).type("Dubai")
        activity.findViewById<InputView>(R.id.inputZipCode).type("12345")
        // Saving sends the three fields to the server and closes the screen; the profile is then
        // read back from the server to check them.
        activity.findViewById<View>(R.id.saveButton).performClick()
        idle()
        assertTrue(activity.isFinishing)
        val profile = users.getUserProfile().blockingGet()
        assertEquals(listOf("Villa 7, Al Wasl Road", "Dubai", "12345"), listOf(profile.address, profile.city, profile.zipcode))

        // This fresh screen is edited but not saved, so the back press is held by a confirmation
        // dialog instead of closing.
        activity = launch(PersonalInfoActivity::class.java, PersonalInfoActivity.getIntent(app))
        activity.findViewById<InputView>(R.id.inputZipCode).type("99999")
        activity.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
        // Confirming leaves without saving, so the server still has the zip code saved earlier.
        activity.supportFragmentManager.confirm()
        assertTrue(activity.isFinishing)
        assertEquals("12345", users.getUserProfile().blockingGet().zipcode)
    }

    @Test
    fun customerSupportWritesAnEmailOrCallsThePhone() {
        // No sign-in is needed here: both contacts go to other apps through implicit intents,
        // which are checked only by action and scheme.
        val activity = launch(CustomerSupportActivity::class.java)
        activity.findViewById<View>(R.id.emailContainer).performClick()
        val email = nextStarted(activity)
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto", email.data?.scheme)
        activity.findViewById<View>(R.id.phoneContainer).performClick()
        val call = nextStarted(activity)
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel", call.data?.scheme)
    }
}
