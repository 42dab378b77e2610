package uae.unilabs.views

import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uae.unilabs.R
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.DateModel
import uae.unilabs.data.model.DialogItem
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.showBottomOptions
import uae.unilabs.views.dialog.CountriesDialog
import uae.unilabs.views.dialog.DatePickerDialog
import uae.unilabs.views.dialog.ItemsListDialog
import uae.unilabs.views.dialog.OptionsBottomDialog
import uae.unilabs.views.dialog.OptionsDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val fragments get() = activity.supportFragmentManager.fragments

    @Test
    fun countriesDialogFiltersBySearchTextAndHandsBackThePickedCountry() {
        val countries = listOf(
            CountryModel("784", "United Arab Emirates", "Emirati", "971", "AE"),
            CountryModel("826", "United Kingdom", "British", "+44", "GB"),
            CountryModel("620", "Portugal", "Portuguese", "351", "PT")
        )
        var picked: CountryModel? = null
        var dismissed = 0
        val dialog = CountriesDialog.newInstance(listOfCountries = countries, selectedCountry = countries[0])
            .setOnCountrySelectedListener { picked = it }
            .setOnDismissListener { dismissed++ }
        dialog.show(activity.supportFragmentManager)
        idle()
        val view = dialog.requireView()
        val list = view.findViewById<RecyclerView>(R.id.countriesList)
        val search = view.findViewById<SearchView>(R.id.searchView)
        assertEquals(listOf("United Arab Emirates +971", "United Kingdom +44", "Portugal +351"), list.rows())

        search.setQuery("UNITED", false)
        waitFor { list.rows().size == 2 }
        assertEquals(listOf("United Arab Emirates +971", "United Kingdom +44"), list.rows())
        search.setQuery("Spain", false)
        waitFor { list.rows().isEmpty() }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.emptyViewMessage).visibility)
        search.setQuery("port", false)
        waitFor { list.rows().size == 1 }
        assertEquals(View.GONE, view.findViewById<View>(R.id.emptyViewMessage).visibility)

        list.getChildAt(0).performClick()
        idle()
        assertEquals(countries[2], picked)
        assertEquals(1, dismissed)
        assertFalse(fragments.contains(dialog))
    }

    @Test
    fun datePickerDialogKeepsItsModesDateRange() {
        val today = Calendar.getInstance()
        val year = today.get(Calendar.YEAR)
        val month = today.get(Calendar.MONTH) + 1
        val day = today.get(Calendar.DAY_OF_MONTH)

        // A birthday: up to today, 125 years back.
        var birthday: DateModel? = null
        val birthdayDialog = DatePickerDialog.newInstance("Birthday", Constants.DatePickerMode.BIRTH_DAY, DateModel(day = 31, month = 12, year = year - 30))
            .setOnConfirmButtonListener { birthday = it }
        birthdayDialog.show(activity.supportFragmentManager)
        idle()
        val birthdayView = birthdayDialog.requireView()
        val years = birthdayView.findViewById<NumberPicker>(R.id.yearPicker)
        val months = birthdayView.findViewById<NumberPicker>(R.id.monthPicker)
        assertEquals(year - 125 to year, years.minValue to years.maxValue)
        assertEquals(1 to 12, months.minValue to months.maxValue)
        // Turning the year wheel to this year takes away the months and days still to come.
        years.turnTo(year)
        assertEquals(1 to month, months.minValue to months.maxValue)
        assertEquals(month, months.value)
        birthdayView.findViewById<View>(R.id.confirmButton).performClick()
        assertEquals(DateModel(day = day, month = month, year = year), birthday)

        // An exam: from today to the end of next year.
        var examDate: DateModel? = null
        val examDialog = DatePickerDialog.newInstance("Exam date", Constants.DatePickerMode.SCHEDULE_EXAM)
            .setOnConfirmButtonListener { examDate = it }
        examDialog.show(activity.supportFragmentManager)
        idle()
        val examView = examDialog.requireView()
        val examYears = examView.findViewById<NumberPicker>(R.id.yearPicker)
        val examMonths = examView.findViewById<NumberPicker>(R.id.monthPicker)
        val examDays = examView.findViewById<NumberPicker>(R.id.dayPicker)
        assertEquals(year to year + 1, examYears.minValue to examYears.maxValue)
        assertEquals(month to 12, examMonths.minValue to examMonths.maxValue)
        assertEquals(day, examDays.minValue)
        examYears.turnTo(year + 1)
        assertEquals(1 to 12, examMonths.minValue to examMonths.maxValue)
        assertEquals(1, examDays.minValue)
        examView.findViewById<View>(R.id.confirmButton).performClick()
        val daysInMonthNextYear = Calendar.getInstance().apply { set(year + 1, month - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
        assertEquals(DateModel(day = minOf(day, daysInMonthNextYear), month = month, year = year + 1), examDate)
    }

    @Test
    fun optionsDialogsCallTheirCallbacks() {
        val calls = mutableListOf<String>()
        val confirm = OptionsDialog.newInstance()
            .setTitle("Cancel the exam?")
            .configurePositiveButton("Yes") { calls += "yes" }
            .configureNegativeButton("No") { calls += "no" }
            .configureCheckBox("Don't ask again") { calls += "checked=$it" }
        confirm.show(activity.supportFragmentManager)
        idle()
        confirm.requireView().findViewById<View>(R.id.checkboxOption).performClick()
        confirm.requireView().findViewById<View>(R.id.positiveButton).performClick()
        idle()
        assertEquals(listOf("checked=true", "yes"), calls)
        assertFalse(fragments.contains(confirm))

        calls.clear()
        val refuse = OptionsDialog.newInstance(OptionsDialog.OptionsStyle.ORANGE)
            .configurePositiveButton("Yes") { calls += "yes" }
            .configureNegativeButton("No") { calls += "no" }
        refuse.show(activity.supportFragmentManager)
        idle()
        refuse.requireView().findViewById<View>(R.id.negativeOption).performClick()
        idle()
        assertEquals(listOf("no"), calls)

        calls.clear()
        val camera = TextView(activity).apply { text = "Camera" }
        val bottom = OptionsBottomDialog.newInstance()
            .setTitle("Change picture")
            .setViewsWithActions(listOf(camera to { calls += "camera" }))
            .setOnDismissListener { calls += "dismissed" }
        bottom.show(activity.supportFragmentManager)
        idle()
        camera.performClick()
        idle()
        assertEquals(listOf("camera", "dismissed"), calls)
        assertFalse(fragments.contains(bottom))

        calls.clear()
        val feedback = OptionsBottomDialog.newInstance()
            .setViews(TextView(activity))
            .setOnDismissListener { calls += "dismissed" }
        feedback.show(activity.supportFragmentManager)
        idle()
        feedback.requireView().findViewById<View>(R.id.closeIcon).performClick()
        idle()
        assertEquals(listOf("dismissed"), calls)
    }

    @Test
    fun itemsListDialogHandsBackThePickedItemAndNullOnReset() {
        val districts = listOf(DialogItem("1", "Al Barsha"), DialogItem("2", "Deira"), DialogItem("3", "Jumeirah"))
        val picks = mutableListOf<DialogItem?>()
        val pick = ItemsListDialog.newInstance(districts, "2")
            .setTitle("District")
            .setOnItemSelectedListener { picks += it }
        pick.show(activity.supportFragmentManager)
        idle()
        val list = pick.requireView().findViewById<RecyclerView>(R.id.itemsList)
        assertEquals(listOf("Al Barsha", "Deira", "Jumeirah"), list.rows())
        assertEquals(View.GONE, pick.requireView().findViewById<View>(R.id.resetFilters).visibility)
        pick.requireView().findViewById<SearchView>(R.id.searchView).setQuery("jume", false)
        waitFor { list.rows() == listOf("Jumeirah") }
        list.getChildAt(0).performClick()
        idle()
        assertEquals(listOf(districts[2]), picks)
        assertFalse(fragments.contains(pick))

        var dismissed = false
        val reset = ItemsListDialog.newInstance(districts, "2")
            .enableResetFiltersButton()
            .setOnItemSelectedListener { picks += it }
            .setOnDismissListener { dismissed = true }
        reset.show(activity.supportFragmentManager)
        idle()
        reset.requireView().findViewById<View>(R.id.resetFilters).performClick()
        idle()
        assertEquals(listOf(districts[2], null), picks)
        assertTrue(dismissed)
    }

    @Test
    fun showBottomOptionsOffersTheArraysOptionsAndHandsBackTheChosenOne() {
        val chosen = mutableListOf<String>()
        var dismissed = false
        activity.showBottomOptions(
            activity.supportFragmentManager, android.R.array.emailAddressTypes, R.string.confirm, "Work",
            { chosen += it }, { dismissed = true }
        )
        idle()
        val dialog = fragments.single { it is OptionsBottomDialog } as Fragment
        val container = dialog.requireView().findViewById<android.view.ViewGroup>(R.id.optionsContainer)
        val options = (0 until container.childCount).map { container.getChildAt(it) as OptionView }
        assertEquals(listOf("Home", "Work", "Other", "Custom"), options.map { it.text })
        assertEquals(listOf(false, true, false, false), options.map { it.isSelected })

        options[2].performClick()
        idle()
        assertEquals(listOf("Other"), chosen)
        assertTrue(dismissed)
        assertNull(fragments.firstOrNull { it is OptionsBottomDialog })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Search results come from a background thread, then reach the main looper.
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    private fun RecyclerView.rows(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { row ->
            val texts = mutableListOf<String>()
            fun collect(v: View) {
                if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) texts += v.text.toString()
                if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
            }
            collect(getChildAt(row))
            texts.joinToString(" ")
        }
    }

    // Moves a wheel the way a user does, which reports the change to the dialog.
    private fun NumberPicker.turnTo(value: Int) {
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }
            .invoke(this, value, true)
    }
}
