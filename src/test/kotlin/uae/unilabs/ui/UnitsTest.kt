/*
 * Tests the units tab, the favourite unit picker and the unit details screen against the stub
 * server's seven units. The tab test runs the retry after a failed load, sorts the units by
 * distance once a location is injected, and searches by name and address. It also combines the
 * specialty and district filters, clears them from the empty state, opens a unit and picks a
 * favourite in a recreated picker. The location comes from the private At client, which is put
 * into the fragment by replacing the backing field of its lazy location client. Helpers read unit
 * names by binding every adapter position, and tap the clickable view around a label.
 */
package uae.unilabs.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.model.UnitModel
import uae.unilabs.ui.exams.request.RequestExamActivity
import uae.unilabs.ui.units.UnitsActivity
import uae.unilabs.ui.units.UnitsFragment
import uae.unilabs.ui.units.details.UnitDetailsActivity
import uae.unilabs.utils.Constants
import uae.unilabs.views.AnimatedViewFlipper
import uae.unilabs.views.dialog.ItemsListDialog
import uae.unilabs.views.dialog.OptionsBottomDialog

@RunWith(RobolectricTestRunner::class)
class UnitsTest : ServerTest() {

    @Test
    fun unitsTabShowsDistancesSearchesAndFiltersWithoutTheMapOpensDetailsAndSelectsAFavourite() {
        signIn()
        publishCatalogue()
        val fragment = host(UnitsFragment.newInstance())
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.unitsList)
        waitFor("the units") { list.adapter?.itemCount == 7 }
        // Before any location is known, a bound row hides its distance.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.unitDistance).visibility)

        // Try again on a failed load loads again: while the units still fail, the error comes back
        // rather than an endless spinner; once they arrive, the tab shows them.
        val states = view.findViewById<AnimatedViewFlipper>(R.id.mainViewFlipper)
        // A failure published on the persistent bus replaces the units; the retry reads the same
        // failed event, so the error view comes back.
        RxPersistentBus.sendUnitsEvent(null, Throwable("units failed"))
        waitFor("the error") { states.currentView.id == R.id.errorView }
        states.currentView.findViewById<View>(R.id.errorButton).performClick()
        waitFor("the error again") { states.currentView.id == R.id.errorView }
        publishCatalogue()
        // displayedChild 0 is the list page of the flipper, which is reached only once real units
        // are published again.
        waitFor("the units again") { states.displayedChild == 0 && list.adapter?.itemCount == 7 }

        // Once the location is known, every unit shows its distance, nearest first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A Kotlin by-lazy property keeps its Lazy in a field named after it plus $delegate, so
        // swapping in lazyOf makes the fragment use the At client when it first reads the
        // property.
        UnitsFragment::class.java.getDeclaredField("fusedLocationClient\$delegate").apply { isAccessible = true }
            .set(fragment, lazyOf(At(fragment.requireActivity(), 25.1134, 55.1955)))
        view.findViewById<View>(R.id.mapLocation).performClick()
        // Sorting is nearest first; the first distance is 0.00 km, so the injected position
        // matches the nearest unit at the shown precision, and the farthest unit comes last.
        waitFor("the distances") { list.names().first() == "Al Barsha Clinic" }
        assertEquals(
            listOf("0.00", "12.34", "17.26", "18.30", "26.30", "30.60", "99.04").map { "$it km" },
            (0 until 7).map { list.row(it).findViewById<TextView>(R.id.unitDistance).text.toString() }
        )
        assertEquals("Khalifa City Centre", list.names().last())

        val search = view.findViewById<SearchView>(R.id.searchView)
        // Search ignores case, so the upper case query matches by name.
        search.setQuery("BARSHA", false)
        waitFor("the search by name") { list.names() == listOf("Al Barsha Clinic") }
        // The only match has no "sharjah" in its name, so the search also looks at addresses.
        search.setQuery("sharjah", false)
        waitFor("the search by address") { list.names() == listOf("Al Majaz Collection Point") }
        search.setQuery("", false)
        waitFor("all units") { list.names().size == 7 }

        view.findViewById<View>(R.id.specialtyFilter).performClick()
        val specialties = fragment.childFragmentManager.dialog<OptionsBottomDialog>().requireView()
        // The specialties load asynchronously, so the dialog is polled until Radiology is listed;
        // withText then taps the clickable view around that label.
        waitFor("the specialties") { "Radiology" in specialties.texts() }
        specialties.withText("Radiology").performClick()
        waitFor("the specialty filter") { list.names() == listOf("Dubai Healthcare City Laboratory", "Khalifa City Centre") }
        view.findViewById<View>(R.id.districtFilter).performClick()
        fragment.childFragmentManager.dialog<ItemsListDialog>().requireView().findViewById<RecyclerView>(R.id.itemsList)
            .attachedRow(text = "Khalifa City").performClick()
        // The two filters apply together: the district narrows the two Radiology units to one.
        waitFor("both filters") { list.names() == listOf("Khalifa City Centre") }
        view.findViewById<View>(R.id.districtFilter).performClick()
        // Resetting in the district dialog clears only the district, so the two Radiology units
        // remain.
        fragment.childFragmentManager.dialog<ItemsListDialog>().requireView().findViewById<View>(R.id.resetFilters).performClick()
        waitFor("the district filter reset") { list.names().size == 2 }
        // A district without the specialty empties the list; clearing the filters there brings
        // every unit back.
        view.findViewById<View>(R.id.districtFilter).performClick()
        fragment.childFragmentManager.dialog<ItemsListDialog>().requireView().findViewById<RecyclerView>(R.id.itemsList)
            .attachedRow(text = "Al Barsha").performClick()
        val inner = view.findViewById<AnimatedViewFlipper>(R.id.innerViewFlipper)
        // No Radiology unit is in Al Barsha, so the inner flipper shows its empty view, whose
        // button clears every filter.
        waitFor("no units") { inner.currentView.id == R.id.emptyView }
        inner.currentView.findViewById<View>(R.id.errorButton).performClick()
        waitFor("all units again") { list.names().size == 7 }

        list.attachedRow(text = "Khalifa City Centre").performClick()
        val details = nextStarted(fragment.requireActivity())
        assertEquals(UnitDetailsActivity::class.java.name, details.component?.className)
        // The details intent carries the whole tapped unit as a parcelable.
        assertEquals(258, details.getParcelableExtra<UnitModel>("extra_unit")!!.id)

        // The favourite unit picker, also once made again (a rotation): a card's button selects the
        // unit and closes the picker.
        val picker = recreate(launch(UnitsActivity::class.java, UnitsActivity.getIntent(app, Constants.UnitSelectionMode.FAVORITE)))
        val cards = picker.supportFragmentManager.fragments.single { it is UnitsFragment }.requireView().findViewById<RecyclerView>(R.id.unitsList)
        waitFor("the picker's units") { cards.adapter?.itemCount == 7 }
        cards.attachedRow(text = "Al Barsha Clinic").findViewById<View>(R.id.selectUnit).performClick()
        idle()
        // Selecting a card stores the favourite in the user repository and finishes the picker.
        assertEquals(253, users.getFavoriteUnit()?.id)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun unitDetailsShowTheUnitCallAndNavigateToggleTheFavouriteAndScheduleAnExam() {
        signIn()
        publishCatalogue()
        val unit = clinics.getUnits().blockingGet().single { it.id == 252 }
        val activity = launch(UnitDetailsActivity::class.java, UnitDetailsActivity.getIntent(app, unit))
        // The address is set only once the screen binds the unit, so the looper is polled for it.
        waitFor("the unit") { activity.findViewById<TextView>(R.id.unitAddress).text == unit.address }
        assertEquals("Mon - Fri: 07:00 - 21:00\nSat: 08:00 - 16:00", activity.findViewById<TextView>(R.id.unitSchedule).text)
        assertEquals("+971 4 555 0164", activity.findViewById<TextView>(R.id.unitContacts).text)
        val specialties = activity.findViewById<ViewGroup>(R.id.specialtiesContainerView)
        waitFor("the specialties") { specialties.texts().containsAll(listOf("Cardiology", "Clinical Laboratory", "Genetics", "Radiology")) }
        // Specialties loaded again are shown once.
        publishCatalogue()
        idle()
        // Counting one Radiology entry shows the second publish replaced the specialty rows
        // instead of adding to them.
        assertEquals(1, specialties.texts().count { it == "Radiology" })

        activity.findViewById<View>(R.id.callButton).performClick()
        val call = nextStarted(activity)
        // The dial intent's number is the contact text unchanged, spaces included.
        assertEquals(listOf(Intent.ACTION_DIAL, "tel", "+971 4 555 0164"), listOf(call.action, call.data?.scheme, call.data?.schemeSpecificPart))
        activity.findViewById<View>(R.id.navigateButton).performClick()
        // Navigation starts a geo URI whose q parameter holds a latitude and longitude pair.
        assertEquals("geo:0,0?q=25.2304,55.3236", nextStarted(activity).dataString)

        activity.findViewById<View>(R.id.favoriteButton).performClick()
        // Making the unit the favourite asks first, and the confirmation stores it.
        activity.supportFragmentManager.confirm()
        assertEquals(252, users.getFavoriteUnit()?.id)

        activity.findViewById<View>(R.id.confirmAction).performClick()
        val request = nextStarted(activity)
        assertEquals(RequestExamActivity::class.java.name, request.component?.className)
        // The request screen receives the unit as its preselected unit.
        assertEquals(252, request.getParcelableExtra<UnitModel>("extra_selected_unit")!!.id)

        // A unit whose specialty list holds an empty entry shows its other specialties (here the
        // server no longer has the unit, so its list stays the one handed over).
        @Suppress("UNCHECKED_CAST")
        val gone = unit.copy(id = 999, specialties = listOf(null, "2") as List<String>)
        val goneSpecialties = launch(UnitDetailsActivity::class.java, UnitDetailsActivity.getIntent(app, gone))
            .findViewById<ViewGroup>(R.id.specialtiesContainerView)
        // Only Radiology shows, the catalogue's name for specialty "2"; the null entry is skipped.
        waitFor("the unit's specialty") { goneSpecialties.texts() == listOf("Radiology") }
    }

    /** A location client that knows where the phone is (Google Play services is not on these machines). */
    private class At(activity: android.app.Activity, private val latitude: Double, private val longitude: Double) :
        FusedLocationProviderClient(activity) {
        /**
         * Answers at once with an already completed Task holding the given coordinates; the
         * provider name is only a label.
         */
        override fun getLastLocation(): Task<Location> =
            Tasks.forResult(Location("test").also { it.latitude = latitude; it.longitude = longitude })
    }

    /**
     * Binds every adapter position through row(), so units off screen are read too, in adapter
     * order.
     */
    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.unitName).text.toString() }

    /** The view to tap for a text shown inside this one: the nearest clickable view around the text. */
    private fun View.withText(text: String): View {
        // Depth first: the first TextView whose text equals the target wins, with children
        // searched in order.
        fun find(view: View): TextView? = when (view) {
            is TextView -> view.takeIf { it.text == text }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var target: View = find(this) ?: throw NoSuchElementException(text)
        // Climbs the parents to the nearest clickable ancestor, which is the view a finger on the
        // label would reach.
        while (!target.isClickable) target = target.parent as View
        return target
    }
}
