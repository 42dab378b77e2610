/*
 * Composes a button from the button_shadow_blur layout: a label or progress indicator, an optional
 * image, an inner container and a blurred background container. Attributes are read into fields
 * and applied by configureView; setText re-runs it, and changeBackground updates the fields it
 * reads. A touch listener shrinks the view on press and restores it on release, and it calls
 * performClick only when the release lands inside the pressed bounds. With loading enabled, a
 * click switches to the loading state and disables clicking, and the touch listener then ignores
 * events until changeLoadingStatus(false) is called.
 */
package uae.unilabs.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import uae.unilabs.R

class ShadowBlurButton
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // region Variables
    private var loadingEnabled = false
    private var buttonText = ""
    private var buttonTextStyleResource = -1
    private var buttonBackgroundResource = -1
    private var blurResource = -1
    private var imageResource = -1
    private var innerHeight = -1
    // Both animators are created once and reused by startClickAnimation: down scales from 1 to
    // 0.95, and up scales from 0.95 back to 1.
    private var clickDownAnimation = ValueAnimator.ofFloat(1f, CLICK_SCALE)
    private var clickUpAnimation = ValueAnimator.ofFloat(CLICK_SCALE, 1f)
    // Bounds of the view in its parent's coordinates, captured on ACTION_DOWN and used to test
    // whether later touch points are still over the view.
    private var rect = Rect()

    companion object {
        private const val CLICK_SCALE = 0.95f
    }
    //endregion Variables

    // region Constructor
    init {
        LayoutInflater.from(context).inflate(R.layout.button_shadow_blur, this, true)
        validateAttrs(context, attrs)
        configureTouchListener()
    }

    override fun performClick(): Boolean {
        // The loading state is entered before super.performClick runs the click listeners, so when
        // they run the button already shows the progress bar and isClickable is false.
        if (loadingEnabled) changeLoadingStatus(true)
        return super.performClick()
    }
    // endregion

    private fun validateAttrs(context: Context, attrs: AttributeSet?) {
        // -1 means the attribute is absent.
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ShadowBlurButton)
        buttonBackgroundResource =
            styledAttrs.getResourceId(R.styleable.ShadowBlurButton_sbButtonBackground, -1)
        imageResource = styledAttrs.getResourceId(R.styleable.ShadowBlurButton_sbImage, -1)
        blurResource = styledAttrs.getResourceId(R.styleable.ShadowBlurButton_sbBlurBackground, -1)
        innerHeight =
            styledAttrs.getDimensionPixelSize(R.styleable.ShadowBlurButton_sbInnerHeight, -1)
        loadingEnabled = styledAttrs.getBoolean(R.styleable.ShadowBlurButton_sbLoadingEnabled, false)
        buttonText = styledAttrs.getText(R.styleable.ShadowBlurButton_android_text)?.toString() ?: ""
        buttonTextStyleResource = styledAttrs.getResourceId(
            R.styleable.ShadowBlurButton_sbTextStyle, -1
        )
        styledAttrs.recycle()
        configureView()
    }

    private fun configureView() {
        // The text appearance is applied only when text is present; empty text hides the label.
        if (buttonText.isNotEmpty()) {
            findViewById<TextView>(R.id.text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text).text = buttonText
            TextViewCompat.setTextAppearance(
                findViewById(R.id.text), buttonTextStyleResource
            )
        }
        else findViewById<TextView>(R.id.text).visibility = View.GONE
        if (buttonBackgroundResource != -1) {
            findViewById<FrameLayout>(R.id.innerContainer)
                .setBackgroundResource(buttonBackgroundResource)
        }
        if (blurResource != -1) findViewById<FrameLayout>(R.id.backgroundContainer)
            .setBackgroundResource(blurResource)
        // Shows the image only when a resource is set; otherwise its visibility stays as the
        // layout defines it.
        if (imageResource != -1) {
            findViewById<AppCompatImageView>(R.id.image).setImageResource(imageResource)
            findViewById<AppCompatImageView>(R.id.image).visibility = View.VISIBLE
        }
        if (innerHeight != -1) {
            // Reassigning the modified layout params lets the container pick up the new height;
            // innerHeight is in pixels, from getDimensionPixelSize.
            findViewById<FrameLayout>(R.id.innerContainer).layoutParams.apply {
                height = innerHeight
                findViewById<FrameLayout>(R.id.innerContainer).layoutParams = this
            }
        }
    }
    //endregion

    //region Configuration
    /**
     * The fun is for behaviour after a click
     */
    private fun configureTouchListener() {
        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // While loading, isClickable is false, so the touch goes to default handling with
                // no animation and no click.
                if (!isClickable) return false
                if (v == null) return false
                when (event?.action) {
                    // Release scales back and triggers the click while still inside the pressed
                    // bounds. Returning true consumes the event, so the click happens only once.
                    MotionEvent.ACTION_UP -> {
                        startClickAnimation(true)
                        // event.x and event.y are relative to the view, so adding v.left and v.top
                        // moves them into the parent coordinates that rect uses. Example: a view
                        // at left 100 and top 50, sized 200 by 80, gives rect (100, 50, 300, 130);
                        // a release at (150, 40) tests (250, 90), which is inside, so the click
                        // fires.
                        if (rect.contains(v.left + event.x.toInt(), v.top + event.y.toInt())) performClick()
                        return true
                    }
                    MotionEvent.ACTION_DOWN -> {
                        rect = Rect(v.left, v.top, v.right, v.bottom)
                        startClickAnimation()
                        // Returning false lets the view's own touch handling see the press as
                        // well.
                        return false
                    }
                    MotionEvent.ACTION_CANCEL -> startClickAnimation(true)
                    // Dragging out of the pressed bounds scales the view back up; moving back in
                    // does not shrink it again.
                    MotionEvent.ACTION_MOVE -> {
                        if (!rect.contains(
                                v.left + event.x.toInt(),
                                v.top + event.y.toInt()
                            )
                        ) startClickAnimation(true)
                    }
                }
                return false
            }
        })
    }

    /**
     * Animate the click and can detect if it's "in" or "out"
     * @param animateUp
     */
    private fun startClickAnimation(animateUp: Boolean = false) {
        // A request in the direction already running is ignored, so repeated ACTION_MOVE events
        // outside the bounds do not restart the up animation.
        if (animateUp && clickUpAnimation.isRunning || !animateUp && clickDownAnimation.isRunning) return
        val animator = if (animateUp) {
            clickDownAnimation.cancel()
            clickUpAnimation
        } else {
            clickUpAnimation.cancel()
            clickDownAnimation
        }.apply {
            // The animators are reused, so the listener of an earlier start is replaced.
            removeAllUpdateListeners()
            addUpdateListener {
                scaleX = it.animatedValue as Float
                scaleY = it.animatedValue as Float
            }
            interpolator = AccelerateDecelerateInterpolator()
            // At 10 ms the scale change is nearly instant.
            duration = 10L
        }
        animator.start()
    }
    //endregion

    //region Public
    /**
     * Change button loading or click able status
     * @param isLoading is loading status
     */
    fun changeLoadingStatus(isLoading: Boolean) {
        if (isLoading) {
            findViewById<TextView>(R.id.text).visibility = View.GONE
            findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.text).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        }
        // Disabling clicks here also stops the touch listener, which returns false when
        // isClickable is false.
        isClickable = !isLoading
    }

    fun setText(text: String) {
        buttonText = text
        // Re-runs the whole configuration, so the backgrounds, image and inner height stored in
        // the fields are applied again along with the new text.
        configureView()
    }

    /**
     * Change the button background
     */
    fun changeBackground(innerBackground: Int, blurBackground: Int) {
        // Kept, so that configureView applies them again after a text change.
        buttonBackgroundResource = innerBackground
        blurResource = blurBackground
        findViewById<FrameLayout>(R.id.innerContainer).setBackgroundResource(innerBackground)
        findViewById<FrameLayout>(R.id.backgroundContainer).setBackgroundResource(blurBackground)
    }
    //endregion
}
