/*
 * Shows an icon and a label in a centered row, sets them up from XML attributes, and shrinks the
 * whole view slightly while a finger is down on it. The constructor inflates the layout, applies
 * the attributes to its child views, builds two reusable scale animators and then installs a touch
 * listener. The listener picks the press or release animator for each event and hands it to
 * startClickAnimation, which cancels the opposite one. The listener always returns false, so the
 * view's own touch handling, including clicks, still gets every event. setText and setIcon change
 * the content after construction.
 */
package uae.unilabs.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import uae.unilabs.R

class MapFilterOptionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Runs from full size down to CLICK_SCALE, e.g. 1.0 to 0.95, a 5% shrink; the same instance is
     * reused for every press.
     */
    private val clickDownAnimation: ValueAnimator
    private val clickUpAnimation: ValueAnimator
    /**
     * The view's bounds in its parent's coordinates, captured on each ACTION_DOWN and tested on
     * each ACTION_MOVE.
     */
    private var rect = Rect()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_map_filter_option, this, true)
        gravity = Gravity.CENTER

        // Must run after inflation, because it looks up the inflated child views by id.
        validateAttrs(context, attrs)

        clickDownAnimation = ValueAnimator.ofFloat(1.toFloat(), CLICK_SCALE)
        // The release eases back from the pressed scale.
        clickUpAnimation = ValueAnimator.ofFloat(CLICK_SCALE, 1.toFloat())

        configureTouchListener()
    }

    private fun validateAttrs(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MapFilterOptionView)
        // -1 marks an attribute that is absent.
        val iconResId = typedArray.getResourceId(R.styleable.MapFilterOptionView_optionIcon, -1)
        val colorResId = typedArray.getResourceId(R.styleable.MapFilterOptionView_optionColor, -1)
        val textAppearanceResId = typedArray.getResourceId(R.styleable.MapFilterOptionView_optionTextAppearance, -1)
        // A missing text attribute becomes an empty string, so the label and its text appearance
        // are left unchanged.
        val text = typedArray.getText(R.styleable.MapFilterOptionView_android_text)?.toString().orEmpty()
        if (text.isNotEmpty()) {
            findViewById<TextView>(R.id.optionText).text = text
            TextViewCompat.setTextAppearance(findViewById(R.id.optionText), textAppearanceResId)
        }
        findViewById<ImageView>(R.id.optionIcon).apply {
            // Without an icon attribute the icon is GONE, so it takes no space in the row.
            if (iconResId != -1) {
                setImageResource(iconResId)
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }
        // The tint is read as a color state list and is applied only when the attribute is
        // present.
        if (colorResId != -1) {
            findViewById<ImageView>(R.id.optionIcon).imageTintList = ContextCompat.getColorStateList(context, colorResId)
        }
        // Recycled only after every attribute has been read; the typed array must not be used
        // after this.
        typedArray.recycle()
    }

    private fun configureTouchListener() {
        setOnTouchListener { v, event ->
            if (isClickable.not()) return@setOnTouchListener false
            if (v == null) return@setOnTouchListener false
            when (event?.action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startClickAnimation(true)
                MotionEvent.ACTION_DOWN -> {
                    // left, top, right and bottom are relative to the parent, which is why MOVE
                    // positions are shifted by left and top before the check.
                    rect = Rect(v.left, v.top, v.right, v.bottom)
                    startClickAnimation(false)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Restore the original scale once the pointer leaves the view's bounds.
                    if (!rect.contains(v.left + event.x.toInt(), v.top + event.y.toInt())) {
                        // event.x is relative to this view, so adding left converts it, e.g. left
                        // 100, width 200, x 250 gives 350, outside 100 to 300, and the release
                        // animation runs; the isRunning guard stops repeated MOVE events from
                        // restarting it while it plays.
                        startClickAnimation(true)
                    }
                }
            }
            // Returning false lets the event reach the view's normal touch handling.
            return@setOnTouchListener false
        }
    }

    /**
     * Scales the view down on press, or back to its original size on release.
     * The opposite animation is cancelled before the requested one starts.
     *
     * @param animateUp Whether the view should be restored to its original scale.
     */
    private fun startClickAnimation(animateUp: Boolean = false) {
        // Don't restart an animation in the same direction that is already running.
        if ((animateUp && clickUpAnimation.isRunning) || (!animateUp && clickDownAnimation.isRunning)) {
            return
        }
        // The chosen animator starts from its fixed start value, not from the scale at which the
        // cancelled one stopped.
        val animator = if (animateUp) {
            clickDownAnimation.cancel()
            clickUpAnimation
        } else {
            clickUpAnimation.cancel()
            clickDownAnimation
        }

        animator.apply {
            // The animators are shared, so the listener of an earlier start is replaced.
            removeAllUpdateListeners()
            addUpdateListener {
                (it.animatedValue as Float).apply {
                    // The same value goes to both axes, so the view shrinks evenly around its
                    // pivot.
                    this@MapFilterOptionView.scaleX = this
                    this@MapFilterOptionView.scaleY = this
                }
            }
            interpolator = AccelerateDecelerateInterpolator()
            // Duration is in milliseconds, so each scale change is close to instant.
            duration = 10
            start()
        }
    }


    /**
     * Unlike the XML path, this does not apply the text appearance attribute.
     */
    fun setText(text: String) {
        findViewById<TextView>(R.id.optionText).text = text
    }

    /**
     * Visibility is not changed, so an icon hidden because the icon attribute was missing stays
     * GONE.
     */
    fun setIcon(iconResId: Int) {
        findViewById<ImageView>(R.id.optionIcon).setImageResource(iconResId)
    }

    companion object {
        private const val CLICK_SCALE = 0.95F
    }
}
