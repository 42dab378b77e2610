/*
 * A bottom sheet lets the user pick a day, month and year on three number pickers and hands the
 * result to a callback set by the caller. newInstance stores the title, mode and an optional
 * preselected date in the arguments, and readBundle loads them into fields once the view exists.
 * configurePickers sets the year range from the mode and seeds each picker. Every picker change
 * reruns onDateChanged, which asks getMonths and then getDays for the allowed ranges under the
 * current selection and clamps month before day. Each close path goes through
 * dismissAllowingStateLoss, which fires the dismiss listener.
 */
package uae.unilabs.views.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Calendar
import uae.unilabs.R
import uae.unilabs.data.model.DateModel
import uae.unilabs.utils.Constants
import uae.unilabs.views.CustomNumberPicker
import uae.unilabs.views.ShadowBlurButton

class DatePickerDialog : BottomSheetDialogFragment() {
    companion object {
        val TAG = "DatePickerDialog"

        private const val BUNDLE_EXTRA_PICKER_TITLE = "bundle_extra_title"
        private const val BUNDLE_EXTRA_PICKER_MODE = "bundle_extra_picker_mode"
        private const val BUNDLE_EXTRA_SELECTED_DATE = "bundle_extra_selected_date"
        private const val MAXIMUM_AGE = 125

        /**
         * Builds the dialog with everything the pickers need kept in the arguments; a null
         * selectedDate is stored as is and later makes the pickers start on today.
         */
        fun newInstance(
            title: String,
            datePickerMode: Constants.DatePickerMode,
            selectedDate: DateModel? = null
        ): DatePickerDialog {
            return DatePickerDialog().apply {
                arguments = Bundle().apply {
                    putString(BUNDLE_EXTRA_PICKER_TITLE, title)
                    putSerializable(BUNDLE_EXTRA_PICKER_MODE, datePickerMode)
                    putParcelable(BUNDLE_EXTRA_SELECTED_DATE, selectedDate)
                }
            }
        }
    }

    /**
     * These fields hold defaults until readBundle overwrites them, and both listeners default to
     * doing nothing, so an unset listener is harmless.
     */
    private var selectedDate: DateModel? = null
    private var onConfirmButtonListener: (DateModel) -> Unit = {}
    private var onDismissListener: () -> Unit = {}
    private var datePickerMode: Constants.DatePickerMode = Constants.DatePickerMode.NONE
    private var titleText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here because it must be in place before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.BottomDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title feature has to be removed before the layout is inflated into the window.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_date_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments are read here instead of in onCreate; setTitle writes its title into them.
        readBundle()
        setupUI()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // commitAllowingStateLoss lets the dialog be shown even after the host has saved its
        // state, where a plain commit would throw.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    /**
     * Cancelling by tapping outside or pressing back is routed through dismissAllowingStateLoss so
     * the dismiss listener still runs.
     */
    override fun onCancel(dialog: DialogInterface) {
        dismissAllowingStateLoss()
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // The listener runs before the fragment is removed, so it fires on confirm as well as on
        // close or cancel.
        onDismissListener.invoke()
        super.dismissAllowingStateLoss()
    }

    private fun readBundle() {
        titleText = arguments?.getString(BUNDLE_EXTRA_PICKER_TITLE) ?: ""
        // A missing or non-mode value falls back to NONE.
        datePickerMode = (arguments?.get(BUNDLE_EXTRA_PICKER_MODE) as? Constants.DatePickerMode)
            ?: Constants.DatePickerMode.NONE
        selectedDate = arguments?.getParcelable(BUNDLE_EXTRA_SELECTED_DATE)
    }

    private fun setupUI() {
        requireView().findViewById<TextView>(R.id.title).text = titleText
        configurePickers()
        // The picker values can be read as they stand because onDateChanged has already clamped
        // them into valid ranges.
        requireView().findViewById<ShadowBlurButton>(R.id.confirmButton).setOnClickListener {
            onConfirmButtonListener.invoke(
                DateModel(
                    day = requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).value,
                    month = requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value,
                    year = requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).value
                )
            )
            dismissAllowingStateLoss()
        }

        requireView().findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    private fun configurePickers() {
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        // Calendar months count from zero, so one is added to match the pickers, which use 1 for
        // January.
        val currentMonth = calendar.get(Calendar.MONTH) + 1
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val minYear: Int
        val maxYear: Int

        // With current year Y, NONE allows Y-125 to Y+125, BIRTH_DAY allows Y-125 to Y, and every
        // other mode allows only Y and Y+1.
        when (datePickerMode) {
            Constants.DatePickerMode.NONE -> {
                minYear = currentYear - MAXIMUM_AGE
                maxYear = currentYear + MAXIMUM_AGE
            }

            Constants.DatePickerMode.BIRTH_DAY -> {
                minYear = currentYear - MAXIMUM_AGE
                maxYear = currentYear
            }

            else -> {
                minYear = currentYear
                maxYear = currentYear + 1
            }
        }

        requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).minValue = minYear
        requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).maxValue = maxYear
        requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).value =
            selectedDate?.year ?: currentYear

        // Runs before month and day are set so their ranges match the chosen year, and again once
        // the month is set so the day range is that month's; the values assigned next are then
        // clamped by those ranges rather than landing outside them.
        onDateChanged()

        requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value =
            selectedDate?.month ?: currentMonth
        onDateChanged()
        requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).value =
            selectedDate?.day ?: currentDay

        // All three pickers share one handler because a change to any of them can shrink the month
        // or day range.
        requireView().findViewById<CustomNumberPicker>(R.id.dayPicker)
            .setOnValueChangedListener { _, _, _ ->
                onDateChanged()
            }
        requireView().findViewById<CustomNumberPicker>(R.id.monthPicker)
            .setOnValueChangedListener { _, _, _ ->
                onDateChanged()
            }
        requireView().findViewById<CustomNumberPicker>(R.id.yearPicker)
            .setOnValueChangedListener { _, _, _ ->
                onDateChanged()
            }
    }

    /**
     * The month is clamped and re-ranged before getDays runs, since the day range depends on the
     * month picker. For example, in BIRTH_DAY mode with the current month 5, switching the year to
     * the current year moves a month of 12 down to 5, and then limits the month picker to 1..5.
     */
    private fun onDateChanged() {
        val currentDay = requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).value
        val currentMonth = requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value
        val months = getMonths()

        when {
            currentMonth > months.last ->
                requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value =
                    months.last

            currentMonth < months.first ->
                requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value =
                    months.first
        }
        requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).minValue =
            months.first
        requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).maxValue =
            months.last

        // February in a common year gives 1..28, so a selected day of 31 is pulled down to 28
        // before the range is applied.
        val days = getDays()
        when {
            currentDay > days.last ->
                requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).value = days.last

            currentDay < days.first ->
                requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).value = days.first
        }
        requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).minValue =
            days.first
        requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).maxValue =
            days.last
        // Wrapping is turned off after the ranges are applied so the wheels stop at their ends
        // instead of cycling from last to first.
        requireView().findViewById<CustomNumberPicker>(R.id.dayPicker).wrapSelectorWheel = false
        requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).wrapSelectorWheel = false
        requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).wrapSelectorWheel = false
    }

    // Future-date modes start at the current month, birthdays end at it, when the current year is selected
    private fun getMonths(): IntRange {
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        // For modes other than NONE and BIRTH_DAY, January through the current month is excluded
        // only while the year picker shows the current year.
        val monthMinValue = when {
            datePickerMode == Constants.DatePickerMode.NONE ||
                    datePickerMode == Constants.DatePickerMode.BIRTH_DAY -> 1

            requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).value == currentYear -> currentMonth
            else -> 1
        }

        val monthMaxValue = when {
            datePickerMode == Constants.DatePickerMode.BIRTH_DAY &&
                    requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).value == currentYear -> currentMonth

            else -> 12
        }

        return IntRange(monthMinValue, monthMaxValue)
    }

    // Same bounds as getMonths, applied to days of the current month, otherwise the month length
    private fun getDays(): IntRange {
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        val dayMinValue = when {
            datePickerMode == Constants.DatePickerMode.NONE ||
                    datePickerMode == Constants.DatePickerMode.BIRTH_DAY -> 1

            // The lower bound moves to today only when both month and year match the current ones;
            // any other month starts at 1.
            requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value == currentMonth &&
                    requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).value == currentYear -> currentDay

            else -> 1
        }

        val dayMaxValue = when {
            datePickerMode == Constants.DatePickerMode.BIRTH_DAY &&
                    requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value == currentMonth &&
                    requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).value == currentYear -> currentDay

            else -> {
                when (requireView().findViewById<CustomNumberPicker>(R.id.monthPicker).value) {
                    // For February the length depends on the selected year, not the current one.
                    1, 3, 5, 7, 8, 10, 12 -> 31
                    4, 6, 9, 11 -> 30
                    else -> if (isLeapYear()) 29 else 28
                }
            }
        }

        return IntRange(dayMinValue, dayMaxValue)
    }

    private fun isLeapYear(): Boolean {
        val selectedYear = requireView().findViewById<CustomNumberPicker>(R.id.yearPicker).value
        // Gregorian rule: 1900 is divisible by 100 but not 400, so it gets 28 days, while 2000
        // gets 29.
        return selectedYear % 4 == 0 && (selectedYear % 100 != 0 || selectedYear % 400 == 0)
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    fun setTitle(text: String): DatePickerDialog {
        // The title goes into the arguments as well so readBundle, which runs later, reads it back
        // instead of the one given to newInstance.
        titleText = text
        arguments?.putString(BUNDLE_EXTRA_PICKER_TITLE, text)
        return this
    }

    /**
     * Returns this so the setters can be chained after newInstance.
     */
    fun setOnConfirmButtonListener(listener: (DateModel) -> Unit): DatePickerDialog {
        onConfirmButtonListener = listener
        return this
    }

    fun setOnDismissListener(listener: () -> Unit): DatePickerDialog {
        onDismissListener = listener
        return this
    }
}
