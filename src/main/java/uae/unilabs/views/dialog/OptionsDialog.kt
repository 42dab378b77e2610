/*
 * Shows a configurable options dialog whose title, message, buttons, checkbox and icon are all
 * optional. Chained setters store text, resource ids and callbacks in private fields, and
 * onViewCreated reads them once to fill each view or hide it. The colour style travels separately
 * in the arguments bundle set by newInstance and is applied after the content. Setters must
 * therefore be called before show, because the fields are read only when the view is created.
 */
package uae.unilabs.views.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import uae.unilabs.R
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.utils.extension.makeLinks
import uae.unilabs.views.CustomCheckbox
import uae.unilabs.views.ShadowBlurButton

class OptionsDialog : DialogFragment() {

    /**
     * Each constant groups a tint colour with the drawables for the button, its blur and the
     * checkbox; a checkboxBackground of -1, as ORANGE has, makes applyStyle leave the checkbox
     * background unchanged.
     */
    enum class OptionsStyle(
        @ColorRes val tintColor: Int,
        @DrawableRes val buttonBackground: Int,
        @DrawableRes val buttonBlur: Int,
        @DrawableRes val checkboxBackground: Int
    ) {
        RED(
            R.color.red,
            R.drawable.selector_background_button_red,
            R.drawable.selector_background_blur_shadow_red,
            R.drawable.selector_background_custom_checkbox_red
        ),
        ORANGE(
            R.color.orange,
            R.drawable.selector_background_button_orange,
            R.drawable.selector_background_blur_shadow_orange,
            -1
        );
    }

    /**
     * Throughout onViewCreated an empty string means the matching view is hidden, and -1 means the
     * resource is not set.
     */
    private var title = ""
    private var message = ""
    @StringRes
    private var messageRes = -1
    /**
     * Only used when message is empty and messageRes has been set through setMessageWithLinks.
     */
    private var links: Array<out Pair<String, View.OnClickListener>> = arrayOf()
    private var positiveButtonText = ""
    private var positiveButtonClickAction: () -> Unit = {}
    private var negativeButtonText = ""
    private var negativeButtonClickAction: () -> Unit = {}
    private var checkboxText = ""
    private var onCheckboxSelectedAction: (Boolean) -> Unit = {}
    @DrawableRes
    private var backgroundImageResId: Int = -1
    @DrawableRes
    private var imageResId: Int = -1
    private var imageClickAction: () -> Unit = {}

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Removes the dialog's own title bar so that only the layout's dialogTitle view shows a
        // title.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (title.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.dialogTitle).text = title
        } else {
            requireView().findViewById<TextView>(R.id.dialogTitle).visibility = View.GONE
        }

        // A plain message takes precedence: calling both setMessage("Hi") and setMessageWithLinks
        // shows "Hi", and the link text and links are ignored. Links are always coloured red,
        // whatever the style.
        if (message.isEmpty() && messageRes == -1) {
            requireView().findViewById<TextView>(R.id.dialogMessage).visibility = View.GONE
        } else if (message.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.dialogMessage).text = message
        } else {
            requireView().findViewById<TextView>(R.id.dialogMessage)
                    .makeLinks(messageRes, R.color.red, *links)
        }

        if (positiveButtonText.isNotEmpty()) {
            requireView().findViewById<ShadowBlurButton>(R.id.positiveButton).setText(positiveButtonText)
            // Dismisses first, then reports the checkbox state read from isActivated, then runs
            // the button action. The checkbox callback fires even when no checkbox text was set
            // and the checkbox is hidden.
            requireView().findViewById<ShadowBlurButton>(R.id.positiveButton).setOnClickListener {
                dismissAllowingStateLoss()
                onCheckboxSelectedAction(requireView().findViewById<CustomCheckbox>(R.id.checkboxOption).isActivated)
                positiveButtonClickAction.invoke()
            }
        } else {
            requireView().findViewById<ShadowBlurButton>(R.id.positiveButton).visibility = View.GONE
        }

        if (negativeButtonText.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.negativeOption).text = negativeButtonText
            // Follows the same order as the positive button: dismiss, report the checkbox, then
            // run the action.
            requireView().findViewById<TextView>(R.id.negativeOption).setOnClickListener {
                dismissAllowingStateLoss()
                onCheckboxSelectedAction(requireView().findViewById<CustomCheckbox>(R.id.checkboxOption).isActivated)
                negativeButtonClickAction.invoke()
            }
        } else {
            requireView().findViewById<TextView>(R.id.negativeOption).visibility = View.GONE
        }

        if (checkboxText.isNotEmpty()) {
            requireView().findViewById<CustomCheckbox>(R.id.checkboxOption).setText(checkboxText)
        } else {
            requireView().findViewById<CustomCheckbox>(R.id.checkboxOption).visibility = View.GONE
        }

        // The background is applied only together with an image. Unlike the two buttons, an image
        // click never reports the checkbox state.
        if (imageResId != -1) {
            requireView().findViewById<AppCompatImageView>(R.id.imageButton).setImageResource(imageResId)
            if (backgroundImageResId != -1) {
                requireView().findViewById<AppCompatImageView>(R.id.imageButton).setBackgroundResource(backgroundImageResId)
            }
            requireView().findViewById<AppCompatImageView>(R.id.imageButton).setOnClickListener {
                dismissAllowingStateLoss()
                imageClickAction.invoke()
            }
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.imageButton).visibility = View.GONE
        }

        // Runs after the content is set, because it recolours the button, negative option, image
        // and checkbox that were configured above.
        applyStyle()

        // Only cancelable when there is no button to close it with
        isCancelable = positiveButtonText.isEmpty() && negativeButtonText.isEmpty()
    }

    override fun onStart() {
        super.onStart()

        val dialogWindow = dialog?.window
        val params = dialogWindow?.attributes

        // A full-width, content-height window; the attributes are assigned back to the window so
        // that the change takes effect.
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        dialog?.window?.attributes = params
    }

    /**
     * Uses commitAllowingStateLoss so that showing after the host has saved its state does not
     * throw.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    /**
     * Back presses and outside touches also dismiss while allowing state loss.
     */
    override fun onCancel(dialog: DialogInterface) {
        dismissAllowingStateLoss()
    }

    /**
     * Any plain dismiss call is routed to the state-loss-tolerant variant.
     */
    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    /**
     * Every setter returns this through apply, so calls can be chained before show.
     */
    fun setTitle(text: String): OptionsDialog = apply {
        this.title = text
    }

    fun setMessage(text: String): OptionsDialog = apply {
        this.message = text
    }

    /**
     * The resource string is passed to makeLinks together with the text and listener pairs, which
     * become clickable parts of the message.
     */
    fun setMessageWithLinks(
            @StringRes textResId: Int,
            vararg linkActions: Pair<String, View.OnClickListener>
    ): OptionsDialog = apply {
        this.messageRes = textResId
        this.links = linkActions
    }

    fun configurePositiveButton(text: String, onClickAction: () -> Unit = {}): OptionsDialog = apply {
        this.positiveButtonText = text
        this.positiveButtonClickAction = onClickAction
    }

    fun configureNegativeButton(text: String, onClickAction: () -> Unit = {}): OptionsDialog = apply {
        this.negativeButtonText = text
        this.negativeButtonClickAction = onClickAction
    }

    /**
     * A background of -1 shows the image without a background drawable.
     */
    fun configureIconOption(@DrawableRes src: Int, @DrawableRes background: Int, onClickAction: () -> Unit = {}): OptionsDialog = apply {
        this.imageResId = src
        this.backgroundImageResId = background
        this.imageClickAction = onClickAction
    }

    /**
     * The callback receives true when the checkbox is activated at the moment either button is
     * clicked.
     */
    fun configureCheckBox(text: String, onCheckboxSelected: (Boolean) -> Unit = {}): OptionsDialog = apply {
        this.checkboxText = text
        this.onCheckboxSelectedAction = onCheckboxSelected
    }

    private fun applyStyle() {
        // Falls back to RED when there are no arguments or the stored value is not an
        // OptionsStyle, for example when the dialog was created with the constructor instead of
        // newInstance.
        val style = (arguments?.get(BUNDLE_EXTRA_OPTIONS_STYLE) as? OptionsStyle) ?: OptionsStyle.RED
        val tintColor = getColorWithId(requireContext(), style.tintColor)
        requireView().findViewById<ShadowBlurButton>(R.id.positiveButton).changeBackground(
            innerBackground = style.buttonBackground,
            blurBackground = style.buttonBlur
        )
        requireView().findViewById<TextView>(R.id.negativeOption).setTextColor(tintColor)
        // The image is tinted with the colour state list of the style's tint colour, so RED tints
        // it red and ORANGE tints it orange.
        requireView().findViewById<AppCompatImageView>(R.id.imageButton).imageTintList =
            ContextCompat.getColorStateList(requireContext(), style.tintColor)
        if (style.checkboxBackground != -1) {
            requireView().findViewById<CustomCheckbox>(R.id.checkboxOption).changeCheckboxBackground(style.checkboxBackground)
        }
    }

    companion object {

        private const val TAG = "OptionsDialog"
        private const val BUNDLE_EXTRA_OPTIONS_STYLE = "bundle_extra_options_style"

        /**
         * Stores the style as a Serializable in the arguments, which applyStyle reads back after
         * the view is created.
         */
        fun newInstance(style: OptionsStyle = OptionsStyle.RED): OptionsDialog {
            val fragment = OptionsDialog()
            val bundle = Bundle().apply {
                putSerializable(BUNDLE_EXTRA_OPTIONS_STYLE, style)
            }
            fragment.arguments = bundle
            return fragment
        }

    }

}
