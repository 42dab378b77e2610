/*
 * A centred dialog edits a single exam name, prefilled from the arguments given to newInstance.
 * Each text change refreshes a remaining-characters counter against the 30-character limit and
 * enables the confirm button only when the text is non-blank and within that limit. Confirm passes
 * the current text to the action set through setConfirmButtonAction and then dismisses. Cancel,
 * back and outside taps all close through dismissAllowingStateLoss.
 */
package uae.unilabs.views.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import uae.unilabs.R
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.views.InputView
import uae.unilabs.views.ShadowBlurButton

class ExamNameDialog : DialogFragment() {
    companion object {
        private const val TAG = "ExamNameDialog"

        private const val NAME_INPUT_MAX_CHARACTERS = 30
        private const val EXTRA_CURRENT_EXAM_NAME = "extra_current_exam_name"

        fun newInstance(currentExamName: String): ExamNameDialog =
            ExamNameDialog().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_CURRENT_EXAM_NAME, currentExamName)
                }
            }
    }

    /**
     * Defaults to a no-op, so confirming without a registered action only closes the dialog.
     */
    private var confirmButtonAction: (text: String) -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_exam_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is attached before the prefilled text is set, so a change reported by
        // setText already updates the counter and button state.
        requireView().findViewById<InputView>(R.id.examName).setTextChangeActions(
            afterTextChangedAction = { text ->
                updateMissingCharactersText(
                    remainingCharactersCount = NAME_INPUT_MAX_CHARACTERS - text.toString().length
                )
            }
        )
        requireView().findViewById<InputView>(R.id.examName).setText(arguments?.getString(EXTRA_CURRENT_EXAM_NAME) ?: "")
        requireView().findViewById<ShadowBlurButton>(R.id.confirmButton).setOnClickListener {
            confirmButtonAction.invoke(
                requireView().findViewById<InputView>(R.id.examName).text
            )
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            dismissAllowingStateLoss()
        }
        isCancelable = true
    }

    override fun onStart() {
        super.onStart()

        // The window is resized on every start, giving it the full screen width and a height that
        // fits its content.
        dialog?.window?.let { currentWindow ->
            currentWindow.attributes?.let { currentWindowAttributes ->
                currentWindowAttributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                currentWindowAttributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                currentWindow.attributes = currentWindowAttributes
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // commitAllowingStateLoss keeps show from throwing when the host has already saved its
        // state.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    /**
     * Back and outside taps are routed through the same state-loss-tolerant dismissal as the
     * buttons.
     */
    override fun onCancel(dialog: DialogInterface) {
        dismissAllowingStateLoss()
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    private fun updateMissingCharactersText(remainingCharactersCount: Int) {
        requireView().findViewById<TextView>(R.id.missingCharacters).text = requireContext().getString(
            R.string.user_feedback_comment_remaining_characters,
            remainingCharactersCount
        )

        requireView().findViewById<TextView>(R.id.missingCharacters).setTextColor(
            requireContext().getColorWithId(
                if (remainingCharactersCount < 0) {
                    R.color.red
                } else {
                    R.color.lightGray
                }
            )
        )

        changeConfirmButtonState()
    }

    /**
     * The button state is recomputed from the field's text on each change. A blank or
     * whitespace-only name, or one longer than 30 characters, disables confirm.
     */
    private fun changeConfirmButtonState() {
        val examName = requireView().findViewById<InputView>(R.id.examName).text
        requireView().findViewById<ShadowBlurButton>(R.id.confirmButton).isEnabled =
            examName.isNotBlank() && examName.length <= NAME_INPUT_MAX_CHARACTERS
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    /**
     * Returns this so it can be chained after newInstance before show.
     */
    fun setConfirmButtonAction(action: (String) -> Unit): ExamNameDialog {
        confirmButtonAction = action
        return this
    }
}
