/*
 * Turns an EditText into a numeric PIN entry drawn as a row of circles, one per allowed digit,
 * with the leading circles filled in the selected color as digits are typed. validateAttrs reads
 * the circle geometry, colors, digit count and Back-key behavior from attributes, then sets up the
 * field: a length filter, numeric password input, no background, no cursor and no selection.
 * PinTransformationMethod masks the typed characters, and onDraw, which never calls super.onDraw,
 * paints only the circles from the current text length. animateOnError clears the text while
 * shaking the view sideways.
 */
package uae.unilabs.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.BounceInterpolator
import androidx.appcompat.widget.AppCompatEditText
import uae.unilabs.R
import uae.unilabs.utils.TextChangeListener
import uae.unilabs.utils.extension.convertDpToPixel

class PinView : AppCompatEditText {

    // region Variables
    //circle
    private var drawView: Boolean = true
    /**
     * When false, onKeyPreIme swallows the Back key so the keyboard stays open.
     */
    private var canCloseKeyboard = true
    /**
     * Circle diameter in pixels; onDraw halves it for the radius and adds it to circleMargin to
     * step from one center to the next.
     */
    private var circleSize: Float = DEFAULT_CIRCLE_SIZE
    private var circleMargin: Float = DEFAULT_CIRCLE_MARGIN
    private var unselectedColor: Int = DEFAULT_UNSELECTED_COLOR
    private var selectedColor: Int = DEFAULT_SELECTED_COLOR
    private var numberOfDigits: Int = DEFAULT_NUMBER_OF_DIGITS
    /**
     * Kept in a field so onDetachedFromWindow can remove the same instance that validateAttrs
     * added.
     */
    private var pinWatcher: TextWatcher? = null

    /**
     * Shared by every circle; onDraw only swaps its color before each drawCircle call.
     */
    private val circlePaint: Paint by lazy {
        Paint(Paint.DITHER_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
    }

    companion object {
        //circle
        private val DEFAULT_CIRCLE_SIZE = 12.convertDpToPixel()
        private val DEFAULT_CIRCLE_MARGIN = 20.convertDpToPixel()
        private const val DEFAULT_NUMBER_OF_DIGITS = 4
        private const val DEFAULT_SELECTED_COLOR = Color.BLACK
        private const val DEFAULT_UNSELECTED_COLOR = Color.BLACK

        // Animator
        private val WIGGLE_ANIMATION_DISTANCE = 10.convertDpToPixel()
        private const val WIGGLE_ANIMATION_DURATION = 500L

        internal const val TAG = "PinView"
    }
    //endregion Variables

    // region Constructor
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        validateAttrs(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        validateAttrs(context, attrs)
    }
    //endregion Constructor

    override fun onSelectionChanged(start: Int, end: Int) {
        // Any attempt to move the cursor or select a range is undone by snapping the selection
        // back to the end of the text, so typing and deleting act at the end.
        super.onSelectionChanged(start, end)
        // Place cursor at the end
        setSelection(text?.length ?: 0)
    }

    override fun onDetachedFromWindow() {
        removeTextChangedListener(pinWatcher)
        super.onDetachedFromWindow()
    }

    /**
     * Draws only circles, never the text, and with drawView false it draws nothing. Example with 4
     * digits, a 36 px circle, a 60 px margin, no left padding and 2 digits typed: the centers fall
     * at 18, 114, 210 and 306 px. handleCircleColor gives the selected color to indices 0 and 1,
     * which are below the length 2, and the unselected color to 2 and 3.
     */
    override fun onDraw(canvas: Canvas) {
        if (!drawView) return
        val radius = circleSize / 2
        var left = radius + paddingLeft
        // Circles are centered vertically on the view's full height; top and bottom padding are
        // not taken into account.
        val top = height / 2f

        for (i in 0 until numberOfDigits) {
            // set the status color
            circlePaint.color = handleCircleColor(i)
            canvas.drawCircle(left, top, radius, circlePaint)
            // move the next margin
            left += (circleSize + circleMargin)
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes Back before the input method sees it, so Back cannot dismiss the
        // keyboard while canCloseKeyboard is false; every other key goes to the default handling.
        return if (!canCloseKeyboard && keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyPreIme(
            keyCode,
            event
        )
    }

    // region View initial configuration
    private fun validateAttrs(
        context: Context,
        attrs: AttributeSet
    ) {
        // Reads the PinView attributes, each falling back to the companion defaults, then sets up
        // the field; only the two constructors that receive an AttributeSet call it.
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.PinView)
        numberOfDigits = styledAttrs.getInteger(R.styleable.PinView_numberOfDigits, DEFAULT_NUMBER_OF_DIGITS)
        circleSize = styledAttrs.getDimension(R.styleable.PinView_circleSize, DEFAULT_CIRCLE_SIZE)
        circleMargin =
            styledAttrs.getDimension(R.styleable.PinView_circleMargin, DEFAULT_CIRCLE_MARGIN)
        unselectedColor =
            styledAttrs.getColor(R.styleable.PinView_unselectedColor, DEFAULT_UNSELECTED_COLOR)
        selectedColor =
            styledAttrs.getColor(R.styleable.PinView_selectedColor, DEFAULT_SELECTED_COLOR)
        canCloseKeyboard =
            styledAttrs.getBoolean(R.styleable.PinView_canCloseKeyboard, true)
        drawView = styledAttrs.getBoolean(R.styleable.PinView_drawView, true)
        // Recycled right after the last read; everything below uses only the copied fields.
        styledAttrs.recycle()
        pinWatcher = object : TextChangeListener() {
            override fun onTextChanged(
                text: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // only the length is logged, never the pin itself
                Log.d(TAG, "Pin length: " + text.length)
            }
        }
        // Removed again in onDetachedFromWindow.
        addTextChangedListener(pinWatcher)
        // set properties
        setMaxLength(numberOfDigits)
        // Set before transformationMethod because a password input type makes TextView install its
        // own password transformation; assigning PinTransformationMethod afterwards replaces it.
        inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Removing the background drops the default EditText underline, so only the circles remain
        // visible.
        background = null
        transformationMethod = PinTransformationMethod()
        isVerticalScrollBarEnabled = false
        isCursorVisible = false
        disableTextSelection()
    }

    /**
     * Handle the Circle color
     * @param currentIndex
     * @return the color of editText
     */
    private fun handleCircleColor(
        currentIndex: Int
    ) = if (currentIndex < (text?.length ?: 0)) selectedColor
    else unselectedColor

    private fun disableTextSelection() {
        isLongClickable = false
        movementMethod = null
    }
    // endregion

    // region setters
    private fun setMaxLength(maxLength: Int) {
        // Replaces any existing filters with a single length cap, so with 4 digits a fifth typed
        // or pasted character is cut off.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }
    // endregion

    // region Public functions
    /**
     * Animate the pin on error
     */
    fun animateOnError() {
        // Creates a fresh animator on each call that slides the view back to its place from
        // WIGGLE_ANIMATION_DISTANCE to the left over 500 ms; the BounceInterpolator makes it
        // bounce at the end, which gives the shake.
        val animator = ObjectAnimator.ofFloat(
            this, "translationX", -WIGGLE_ANIMATION_DISTANCE, 0f
        ).apply {
            duration = WIGGLE_ANIMATION_DURATION
            interpolator = BounceInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(
                    animation: Animator
                ) {
                    // Empties the pin as the shake begins, so the circles return to the unselected
                    // color during the animation.
                    clearText()
                }

                override fun onAnimationEnd(
                    animation: Animator
                ) {
                    // The listener detaches itself once the animation ends.
                    this@apply.removeListener(this)
                }

            })
        }
        animator.start()
    }

    /**
     * Clear the pin
     */
    fun clearText() {
        text?.clear()
    }
    //endregion Public functions

    // region PinTransformationMethod
    inner class PinTransformationMethod : PasswordTransformationMethod() {

        /**
         * Wraps the source instead of copying it; the wrapper forwards its length.
         */
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            return PinCharSequence(source)
        }

        inner class PinCharSequence(private val source: CharSequence) : CharSequence {

            override val length: Int
                get() = source.length

            /**
             * Every position reads as a space, so any rendering of the transformed text shows
             * blanks in place of digits.
             */
            override fun get(index: Int): Char = ' '

            override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
                return source.subSequence(startIndex, endIndex)
            }

        }
    }
    //endregion PinTransformationMethod
}
