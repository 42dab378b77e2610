package uae.unilabs.utils.extension

import android.view.View
import android.view.ViewPropertyAnimator

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * The animators below run from the view's current values and are returned unstarted, so callers
 * can add a delay, an interpolator or an end action first. A null view gives null.
 */
fun fadeIn(view: View?, duration: Long): ViewPropertyAnimator? =
    view?.animate()?.alpha(1f)?.setDuration(duration)

/**
 * Adds the fade to an animator already built for the view, such as translationToOriginX's, so both
 * run together.
 */
fun fadeIn(animator: ViewPropertyAnimator?, duration: Long): ViewPropertyAnimator? =
    animator?.alpha(1f)?.setDuration(duration)

/**
 * Only alpha changes. At alpha 0 the view stays VISIBLE and still takes touches unless the caller
 * hides it, for example with gone().
 */
fun fadeOut(view: View?, duration: Long): ViewPropertyAnimator? =
    view?.animate()?.alpha(0f)?.setDuration(duration)

/**
 * Ends at scale 1 from whatever scale the view has now.
 */
fun expand(view: View?, duration: Long): ViewPropertyAnimator? =
    view?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(duration)

/**
 * Shifts the view by translationX at once and returns the animator that brings it back to its
 * place.
 */
fun translationToOriginX(view: View?, translationX: Float): ViewPropertyAnimator? {
    // Set at once, so the view jumps to the offset before the returned animator is started.
    view?.translationX = translationX
    return view?.animate()?.translationX(0f)
}

/**
 * Slides the view up by its own height, or back to where the layout put it when toOriginalPosition
 * is true.
 */
fun View?.moveTopImage(toOriginalPosition: Boolean, duration: Long): ViewPropertyAnimator? =
    this?.animate()
        ?.translationY(if (toOriginalPosition) 0f else -height.toFloat())
        ?.setDuration(duration)

/**
 * Shrinks the view to scale and back, each way over duration, then calls onAnimationEnd.
 */
fun View.onClickAnimation(scale: Float, duration: Long, onAnimationEnd: () -> Unit) {
    // Example: duration 100 gives about 200 ms in all before onAnimationEnd. If the animation is
    // cancelled midway, the end actions and onAnimationEnd do not run.
    animate().scaleX(scale).scaleY(scale).setDuration(duration).withEndAction {
        animate().scaleX(1f).scaleY(1f).setDuration(duration).withEndAction {
            onAnimationEnd()
        }.start()
    }.start()
}
