/*
 * Builds a vertical compound input field by inflating view_input into itself, reading styled
 * attributes into private fields, and using them for a one-time setup of the icon, the clear
 * button, the edit text and the hint and bottom texts. Each constructor inflates before calling
 * validateAttrs, because every setup step finds child views by id. After construction, the public
 * methods write straight to the inner TextInputEditText, TextInputLayout and bottom message view.
 * Only hasError and focusChangeListener hold state that later calls read.
 */
package uae.unilabs.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import uae.unilabs.R
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.utils.extension.setTextChangeActions

/**
 * [TextInputEditText] wrapper. Consists of three parts: icon, text input and bottom message.
 * Icon is optional.
 */
class InputView : LinearLayout {
    /**
     * -1 means no icon was given, so setupView hides the icon view.
     */
    private var inputIconResource = -1
    /**
     * -1 means the attribute is absent, and the edit text's own value is left in place; the same
     * holds for inputType.
     */
    private var imeOptions = -1
    private var inputType = -1
    /**
     * A value of 0 or below adds no length filter.
     */
    private var maxCharacters = 0
    /**
     * Null when the attribute is absent, so the icon keeps its default tint.
     */
    private var iconTintColor: Int? = null
    private var inputEnabled = true
    /**
     * Both clear flags start true, but validateAttrs always overwrites them and falls back to
     * false when the attribute is missing.
     */
    private var clearTextIcon = true
    private var clearTextLargeIcon = true
    private var bottomText = ""
    private var hint = ""
    /**
     * Read by changeMessageTextColor to choose red or light gray for the bottom message.
     */
    private var hasError = false
    private var showEllipsize = false

    /**
     * Read on each focus change of the edit text, so it can be set after construction and still
     * take effect.
     */
    private var focusChangeListener: OnFocusChangeListener? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_input, this, true)
        orientation = VERTICAL
        validateAttrs(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_input, this, true)
        orientation = VERTICAL
        validateAttrs(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?, defStyle: Int
    ) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_input, this, true)
        orientation = VERTICAL
        validateAttrs(context, attrs)
    }

    /**
     * Reports the focus of the inner edit text rather than of this layout, and uses the layout's
     * own state only if the edit text is not found.
     */
    override fun isFocused(): Boolean {
        return findViewById<TextInputEditText>(R.id.textInputEditText)?.isFocused ?: super.isFocused()
    }

    /**
     * The order is significant: setupView sets isEnabled, and configureInputEditText then copies
     * that value to the edit text. Attributes default to enabled and to no clear icon.
     */
    private fun validateAttrs(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.InputView)
        inputIconResource = typedArray.getResourceId(R.styleable.InputView_inputIcon, -1)
        inputType = typedArray.getInteger(R.styleable.InputView_android_inputType, -1)
        imeOptions = typedArray.getInteger(R.styleable.InputView_android_imeOptions, -1)
        maxCharacters = typedArray.getInteger(R.styleable.InputView_maxCharacters, 0)
        inputEnabled = typedArray.getBoolean(R.styleable.InputView_android_enabled, true)
        clearTextIcon = typedArray.getBoolean(R.styleable.InputView_clearTextIcon, false)
        clearTextLargeIcon = typedArray.getBoolean(R.styleable.InputView_clearTextLargeIcon, false)
        // The hasValue check separates "no tint" from a real tint whose colour value is 0.
        iconTintColor = if (typedArray.hasValue(R.styleable.InputView_iconTintColor)) typedArray.getColor(R.styleable.InputView_iconTintColor, 0) else null
        showEllipsize = typedArray.getBoolean(R.styleable.InputView_showEllipsize, false)
        bottomText = typedArray.getString(R.styleable.InputView_bottomText) ?: ""
        hint = typedArray.getString(R.styleable.InputView_android_hint) ?: ""
        typedArray.recycle()
        setupView()
        configureInputEditText()
        configureTexts()
    }

    private fun setupView() {
        if (inputIconResource != -1) {
            findViewById<ImageView>(R.id.inputIcon)?.setImageResource(inputIconResource)
            // When enabled, tapping the icon focuses the field, moves the cursor to the end and
            // asks for the soft keyboard; for example, with text "abc" the selection goes to 3,
            // after the last character.
            findViewById<ImageView>(R.id.inputIcon)?.setOnClickListener {
                if (inputEnabled) {
                    findViewById<TextInputEditText>(R.id.textInputEditText).requestFocus()
                    findViewById<TextInputEditText>(R.id.textInputEditText).setSelection(
                        findViewById<TextInputEditText>(R.id.textInputEditText).text.toString().length
                    )
                    val imm =
                        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(
                        findViewById(R.id.textInputEditText),
                        InputMethodManager.SHOW_IMPLICIT
                    )
                }
            }
            findViewById<ImageView>(R.id.inputIcon)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.inputIcon)?.visibility = View.GONE
        }
        // When both flags are set the small clear icon is used; the large one is used only when
        // clearTextIcon is false.
        if (clearTextIcon || clearTextLargeIcon) {
            val clearIcon =
                if (clearTextIcon) findViewById<ImageView>(R.id.clearIcon) else findViewById<AppCompatImageView>(R.id.clearLargeIcon)
            clearIcon.setOnClickListener {
                findViewById<TextInputEditText>(R.id.textInputEditText).editableText.clear()
            }
            // Visibility is updated only after a text change, so the clear icon shows while the
            // field is non-empty; before the first edit its visibility comes from the layout.
            findViewById<TextInputEditText>(R.id.textInputEditText).setTextChangeActions(
                afterTextChangedAction = {
                    clearIcon.visibility = if (it.toString().isNotEmpty()) View.VISIBLE else View.GONE
                }
            )
        }
        // When disabled, the configured icon is replaced by a lock drawable tinted light gray and
        // iconTintColor is ignored; the visibility set above is not changed.
        if (inputEnabled) {
            iconTintColor?.let {
                ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.inputIcon), ColorStateList.valueOf(it))
            }
        } else {
            findViewById<ImageView>(R.id.inputIcon).setImageResource(R.drawable.ic_lock)
            ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.inputIcon), ColorStateList.valueOf(getColorWithId(context, R.color.lightGray)))
        }
        // Forwards to the registered listener first, then paints the divider yellow while focused
        // and regularText10 otherwise.
        findViewById<TextInputEditText>(R.id.textInputEditText).setOnFocusChangeListener { view, hasFocus ->
            focusChangeListener?.onFocusChange(view, hasFocus)
            findViewById<View>(R.id.inputDivider).setBackgroundColor(getColorWithId(context, if (hasFocus) R.color.yellow else R.color.regularText10))
        }
        // Sets the layout's enabled state; configureInputEditText passes it on to the edit text.
        isEnabled = inputEnabled
    }

    private fun configureInputEditText() {
        if (imeOptions != -1) {
            findViewById<TextInputEditText>(R.id.textInputEditText)?.imeOptions = imeOptions
        }
        if (inputType != -1) {
            // Assigning inputType can reset the typeface (password types, for example), so the
            // current typeface is saved and restored afterwards.
            val typeface = findViewById<TextInputEditText>(R.id.textInputEditText).typeface
            findViewById<TextInputEditText>(R.id.textInputEditText)?.inputType = inputType
            findViewById<TextInputEditText>(R.id.textInputEditText)?.typeface = typeface
        }
        if (maxCharacters > 0) {
            // Replaces any existing filters with one length filter; with maxCharacters 10, input
            // beyond 10 characters is cut off.
            val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxCharacters))
            findViewById<TextInputEditText>(R.id.textInputEditText)?.filters = filters
        }
        if (showEllipsize) {
            // Removing the key listener stops keyboard editing, which lets the END ellipsize
            // shorten long text with an ellipsis.
            findViewById<TextInputEditText>(R.id.textInputEditText).keyListener = null
            findViewById<TextInputEditText>(R.id.textInputEditText)
                .ellipsize = TextUtils.TruncateAt.END
        }
        findViewById<TextInputEditText>(R.id.textInputEditText).isEnabled = isEnabled
    }

    /**
     * The colour depends only on hasError; the message text is not touched.
     */
    private fun changeMessageTextColor() {
        findViewById<TextView>(R.id.inputBottomMessage)?.setTextColor(
            getColorWithId(context, if (hasError) R.color.red else R.color.lightGray)
        )
    }

    private fun configureTexts() {
        setHint(hint)
        setBottomMessage(bottomText)
    }

    fun setOnInputEditTextEditorActionListener(listener: TextView.OnEditorActionListener) {
        findViewById<TextInputEditText>(R.id.textInputEditText)?.setOnEditorActionListener(listener)
    }

    /**
     * Changes only the message colour; set the message itself with setBottomMessage.
     */
    fun changeStatus(error: Boolean) {
        hasError = error
        changeMessageTextColor()
    }

    fun isInputFocused(): Boolean {
        return findViewById<TextInputEditText>(R.id.textInputEditText)?.isFocused ?: false
    }

    fun setIcon(drawable: Drawable) {
        findViewById<ImageView>(R.id.inputIcon)?.setImageDrawable(drawable)
    }

    fun setIcon(imageResId: Int) {
        findViewById<ImageView>(R.id.inputIcon)?.setImageResource(imageResId)
    }

    fun changeInputHint(hint: String) {
        setHint(hint)
    }

    fun setBottomMessage(@StringRes messageResId: Int) {
        setBottomMessage(resources.getString(messageResId))
    }

    fun setBottomMessage(message: String) {
        findViewById<TextView>(R.id.inputBottomMessage)?.text = message
    }

    fun setText(@StringRes textResId: Int) {
        findViewById<TextInputEditText>(R.id.textInputEditText)?.setText(textResId)
    }

    /**
     * The setter gets a JVM name of its own because a default setText(String) would clash with the
     * setText(String?) method below.
     */
    var text: String
        get() = findViewById<TextInputEditText>(R.id.textInputEditText).text.toString()
        @JvmName("setTextValue") set(value) = setText(value)

    fun setText(text: String?) {
        findViewById<TextInputEditText>(R.id.textInputEditText)?.setText(text)
    }

    fun setHint(@StringRes hintResId: Int) {
        setHint(resources.getString(hintResId))
    }

    /**
     * The hint goes on the TextInputLayout, not on the edit text, so it appears as that layout's
     * label.
     */
    fun setHint(hint: String) {
        findViewById<TextInputLayout>(R.id.textInputLayout)?.hint = hint
    }

    /**
     * Passes all three callbacks to the edit text through the extension function; any callback
     * left out defaults to a no-op.
     */
    fun setTextChangeActions(
        afterTextChangedAction: (editable: Editable?) -> Unit = {},
        beforeTextChangedAction: (text: CharSequence?) -> Unit = {},
        onTextChangedListener: (text: CharSequence?) -> Unit = {}
    ) {
        findViewById<TextInputEditText>(R.id.textInputEditText).setTextChangeActions(afterTextChangedAction, beforeTextChangedAction, onTextChangedListener)
    }

    /**
     * Only stored, not set on the edit text, so the focus listener from setupView stays in place
     * to recolour the divider and calls this one.
     */
    fun setOnInputEditTextFocusListener(listener: OnFocusChangeListener) {
        focusChangeListener = listener
    }
}
