/*
 * Collects expo-related answers for an exam request and submits them through the presenter once
 * every required answer is given. Four inputs open bottom-sheet option pickers on focus and store
 * the picked label in a private field, while the ticket number is stored on each text change.
 * After every change, changeButtonStatus recomputes whether the form is complete and swaps the
 * visible advance control. The advance button asks for confirmation, and only then does
 * sendExamRequest pass the stored answers to the presenter, which reports success back through
 * onExamSuccessfullyRequested. Collapsing the app bar drives an alpha fade of the header views.
 */
package uae.unilabs.ui.exams.request.expo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.google.android.material.appbar.AppBarLayout
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.showBottomOptions
import uae.unilabs.views.InputView
import uae.unilabs.views.ShadowBlurButton
import uae.unilabs.views.ToolbarIconView
import uae.unilabs.views.dialog.OptionsDialog

/**
 * Acts as the contract's View for its presenter and listens to app bar offsets to animate the
 * header.
 */
class RequestExamExpoDetailsFragment : BaseFragment<RequestExamExpoDetailsContract.View, RequestExamExpoDetailsContract.Presenter>(),
    RequestExamExpoDetailsContract.View, AppBarLayout.OnOffsetChangedListener {

    /**
     * Each answer field holds the label picked or typed by the user; an empty string means the
     * question is still unanswered, which changeButtonStatus relies on.
     */
    private var visitedExpoText: String = ""
    private var livingInExpoText: String = ""
    private var testingPurposeText: String = ""
    /**
     * Updated on every keystroke, so it may hold whitespace only; changeButtonStatus treats that
     * as unanswered.
     */
    private var ticketNumberText: String = ""
    private var ticketTypeText: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_request_exam_expo_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    override fun onDestroyView() {
        // Unregisters the listener added in setupUI while the view still exists, so offset
        // callbacks cannot reach this fragment after its view is gone.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)?.removeOnOffsetChangedListener(this)
        super.onDestroyView()
    }

    /**
     * Every header alpha is derived from one scroll ratio, with different speeds. For a ratio of
     * 0.25 the images get 0.75, the top container 0.5, the toolbar title 0.5 and the background
     * 0.75. At 0.5 the top container reaches 0 while the title reaches 1.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) = with(appBarLayout.getScrollRatio(verticalOffset)) {
        requireView().findViewById<ImageView>(R.id.topImage).alpha = 1 - this
        requireView().findViewById<ImageView>(R.id.bottomImage).alpha = 1 - this
        requireView().findViewById<LinearLayout>(R.id.topContainer).alpha = 1 - (2 * this)
        requireView().findViewById<TextView>(R.id.toolbarTitle).alpha = 2 * this
        requireView().findViewById<View>(R.id.backgroundView).alpha = 3 * this
    }

    /*region Contract*/
    override fun createPresenter(): RequestExamExpoDetailsContract.Presenter {
        // Koin resolves the presenter lazily and passes this fragment as its parameter, giving the
        // presenter its view; reading the delegate on return triggers that resolution.
        val presenter by inject<RequestExamExpoDetailsPresenter>(parameters = { parametersOf(this) })
        return presenter
    }

    /**
     * Publishes a success message on the shared RxBus for whichever subscriber displays
     * notifications, then asks the presenter to leave the flow.
     */
    override fun onExamSuccessfullyRequested() {
        RxBus.publish(NotificationMessageEvent(NotificationMessageModel(R.string.dialog_title_success, R.string.dialog_message_request_exam_success, true)))
        presenter?.sendStepAction(Constants.StepAction.EXIT)
    }
    /*endregion*/

    /*region Private*/
    private fun setupUI() = with(requireView()) {
        // Fixed button starts disabled
        findViewById<ShadowBlurButton>(R.id.fixedAdvanceButton).isEnabled = false

        // AppBar views initialization
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(this@RequestExamExpoDetailsFragment)

        // Visited expo view
        findViewById<InputView>(R.id.visitedExpo).setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                // Focus alone opens the picker, preselecting the current answer. Picking stores,
                // displays and then clears focus, so focusing the field again reopens the picker.
                // Dismissing only clears focus and keeps the previous answer.
                this@RequestExamExpoDetailsFragment.context.showBottomOptions(
                    childFragmentManager,
                    R.array.yes_or_no_options,
                    R.string.input_hint_visited_expo,
                    visitedExpoText,
                    {
                        visitedExpoText = it
                        findViewById<InputView>(R.id.visitedExpo).setText(visitedExpoText)
                        findViewById<InputView>(R.id.visitedExpo).clearFocus()
                        changeButtonStatus()
                    },
                    { findViewById<InputView>(R.id.visitedExpo).clearFocus() }
                )
            }
        }

        // Living in expo view
        findViewById<InputView>(R.id.livingInExpo).setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                this@RequestExamExpoDetailsFragment.context.showBottomOptions(
                    childFragmentManager,
                    R.array.yes_or_no_options,
                    R.string.input_hint_living_in_expo,
                    livingInExpoText,
                    {
                        livingInExpoText = it
                        findViewById<InputView>(R.id.livingInExpo).setText(livingInExpoText)
                        findViewById<InputView>(R.id.livingInExpo).clearFocus()
                        changeButtonStatus()
                    },
                    { findViewById<InputView>(R.id.livingInExpo).clearFocus() }
                )
            }
        }

        // Testing purpose view
        findViewById<InputView>(R.id.testingPurpose).setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                this@RequestExamExpoDetailsFragment.context.showBottomOptions(
                    childFragmentManager,
                    R.array.testing_purpose_options,
                    R.string.input_hint_testing_purpose,
                    testingPurposeText,
                    {
                        testingPurposeText = it
                        // The ticket fields are shown only when the picked purpose equals the
                        // constant, ignoring case. Hiding them keeps any typed ticket values, but
                        // sendExamRequest sends null for them in that case.
                        findViewById<Group>(R.id.expoTestingPurposeGroup).visibility = if (testingPurposeText.lowercase() == TESTING_PURPOSE_VISITING_EXPO) View.VISIBLE else View.GONE
                        findViewById<InputView>(R.id.testingPurpose).setText(testingPurposeText)
                        findViewById<InputView>(R.id.testingPurpose).clearFocus()
                        changeButtonStatus()
                    },
                    { findViewById<InputView>(R.id.testingPurpose).clearFocus() }
                )
            }
        }

        // Visiting ticket type view
        findViewById<InputView>(R.id.ticketType).setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                this@RequestExamExpoDetailsFragment.context.showBottomOptions(
                    childFragmentManager,
                    R.array.ticket_type_options,
                    R.string.input_hint_ticket_type,
                    ticketTypeText,
                    {
                        ticketTypeText = it
                        findViewById<InputView>(R.id.ticketType).setText(ticketTypeText)
                        findViewById<InputView>(R.id.ticketType).clearFocus()
                        changeButtonStatus()
                    },
                    { findViewById<InputView>(R.id.ticketType).clearFocus() }
                )
            }
        }

        // Visiting ticket number
        findViewById<InputView>(R.id.ticketNumber).setTextChangeActions({
            // Typing does not open a picker; each edit is stored and immediately rechecks form
            // completeness.
            ticketNumberText = it.toString()
            changeButtonStatus()
        })

        // Back button
        findViewById<ToolbarIconView>(R.id.backButton).setOnClickListener { presenter?.returnToPreviousPage() }

        // Advance button configuration
        findViewById<ShadowBlurButton>(R.id.advanceButton).setOnClickListener { _ ->
            OptionsDialog
                .newInstance()
                .setTitle(getString(R.string.dialog_title_schedule_appointment))
                .setMessage(getString(R.string.dialog_message_schedule_appointment))
                .configurePositiveButton(getString(R.string.confirm)) { sendExamRequest() }
                .configureNegativeButton(getString(R.string.cancel))
                .show(childFragmentManager)
        }
    }

    /**
     * The yes/no answers are sent as their first character only. first() throws on an empty
     * string, so this relies on changeButtonStatus having required both answers before the advance
     * control is offered.
     */
    private fun sendExamRequest() {
        presenter?.requestExam(
            visitedExpo = visitedExpoText.first().toString(),
            livingInExpo = livingInExpoText.first().toString(),
            testingPurpose = testingPurposeText,
            ticketType = if (testingPurposeText.lowercase() == TESTING_PURPOSE_VISITING_EXPO) ticketTypeText else null,
            ticketNumber = if (testingPurposeText.lowercase() == TESTING_PURPOSE_VISITING_EXPO) ticketNumberText else null,
        )
    }

    /**
     * Three answers are always required; ticket type and number are added only for the
     * expo-visiting purpose. For example, "Yes", "No" and "Visiting Expo" with a ticket type but a
     * number of "  " stays incomplete.
     */
    private fun changeButtonStatus() {
        var isInputFilled = visitedExpoText.isNotEmpty() && livingInExpoText.isNotEmpty() && testingPurposeText.isNotEmpty()

        if (testingPurposeText.lowercase() == TESTING_PURPOSE_VISITING_EXPO) {
            // isNotBlank rejects a whitespace-only ticket number, while picked labels only need to
            // be non-empty.
            isInputFilled = isInputFilled && ticketTypeText.isNotEmpty() && ticketNumberText.isNotBlank()
        }

        // The two controls swap places: complete input shows the container holding the active
        // button, and otherwise shows the fixed button that setupUI disabled.
        if (isInputFilled) {
            requireView().findViewById<FrameLayout>(R.id.advanceButtonContainer).visibility = View.VISIBLE
            requireView().findViewById<ShadowBlurButton>(R.id.fixedAdvanceButton).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.advanceButtonContainer).visibility = View.GONE
            requireView().findViewById<ShadowBlurButton>(R.id.fixedAdvanceButton).visibility = View.VISIBLE
        }
    }
    /*endregion*/

    companion object {
        /**
         * Compared against lowercase() of the picked label, so this constant must stay lowercase
         * for the match to work.
         */
        private const val TESTING_PURPOSE_VISITING_EXPO = "visiting expo"

        val TAG: String = "RequestExamExpoDetailsFragment"
        /**
         * Creates the fragment with no arguments; all state starts empty and is filled through the
         * pickers.
         */
        fun newInstance() = RequestExamExpoDetailsFragment()
    }
}
