/*
 * Displays an image that can be pinch-zoomed between 1x and 4x and dragged, by drawing through a
 * matrix that touch handling changes in place. On each new view size, when the image is not
 * zoomed, onMeasure fits it centered and records the fitted width and height. Scaling multiplies
 * those fitted sizes, and the drag and clamp helpers use the results to keep the image from
 * leaving the view. A scale gesture detector and the drag logic share the mode field. After every
 * change to the matrix, fixTranslation pulls the image back so it either fills the view on an axis
 * or stays inside it.
 */
package uae.unilabs.views

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.min

class ZoomableImageView : AppCompatImageView {

  private var scaleDetector: ScaleGestureDetector? = null
  /**
   * The single matrix that all fitting, dragging and scaling steps change in place; it is
   * reapplied as imageMatrix after each change.
   */
  private var newMatrix = Matrix()

  /**
   * A reused buffer for the matrix's nine values, read by fixTranslation.
   */
  private var translationValues: FloatArray = FloatArray(9)

  private var oldMeasuredWidth = 0
  private var oldMeasuredHeight = 0
  private var viewWidth = 0
  private var viewHeight = 0

  // Last and initial touch positions of the current gesture.
  private var lastPoint = PointF()
  private var startPoint = PointF()

  /**
   * Set to ZOOM by the scale detector, which stops ACTION_MOVE from dragging until the next
   * ACTION_DOWN starts a new drag.
   */
  private var mode = State.NONE

  /**
   * The total zoom relative to the fitted size, kept between MIN_SCALE and MAX_SCALE by onScale.
   */
  private var saveScale = MIN_SCALE
  /**
   * The fitted image size at scale 1, in view pixels; multiplying by saveScale gives the current
   * content size.
   */
  private var originalWidth = 0
  private var originalHeight = 0

  private enum class State {
    NONE, DRAG, ZOOM
  }

  constructor(context: Context) : super(context) {
    configureImage()
    configureTouchListener()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    configureImage()
    configureTouchListener()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    configureImage()
    configureTouchListener()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    viewWidth = MeasureSpec.getSize(widthMeasureSpec)
    viewHeight = MeasureSpec.getSize(heightMeasureSpec)

    // Only a real size change triggers a refit, so repeated layout passes at the same size leave
    // the user's zoom and pan alone.
    if (oldMeasuredWidth != viewWidth || oldMeasuredHeight != viewHeight) {
      // Returning before the size is recorded means a later nonzero measure still counts as a
      // change.
      if (viewWidth == 0 || viewHeight == 0) return

      oldMeasuredWidth = viewWidth
      oldMeasuredHeight = viewHeight

      // The image is refitted only when unzoomed; a zoomed image keeps its matrix and is only
      // clamped to the new bounds.
      if (saveScale == MIN_SCALE) {
        val drawable = drawable
        if (drawable == null || drawable.intrinsicWidth == 0 || drawable.intrinsicHeight == 0) {
          // With no image yet the size is left unrecorded, so the fit runs once one is set.
          oldMeasuredWidth = 0
          return
        }

        val bmWidth = drawable.intrinsicWidth.toFloat()
        val bmHeight = drawable.intrinsicHeight.toFloat()

        // Example: a 500x500 image in a 1000x800 view gives min(2, 1.6) = 1.6, so the image is
        // drawn 800x800 with 100 px of space on each side horizontally and none vertically.
        val scale = min(viewWidth / bmWidth, viewHeight / bmHeight)

        newMatrix.setScale(scale, scale)

        val redundantXSpace = (viewWidth.toFloat() - (scale * bmWidth)) / 2
        val redundantYSpace = (viewHeight.toFloat() - (scale * bmHeight)) / 2

        newMatrix.postTranslate(redundantXSpace, redundantYSpace)

        // Continuing the example, originalWidth = 1000 - 200 = 800 and originalHeight = 800 - 0 =
        // 800.
        originalWidth = (viewWidth - 2 * redundantXSpace).toInt()
        originalHeight = (viewHeight - 2 * redundantYSpace).toInt()

        imageMatrix = newMatrix
      }
      fixTranslation()
    }
  }

  private fun configureImage() {
    // Being clickable lets performClick fire for taps detected in the touch listener.
    super.setClickable(true)
    scaleDetector = ScaleGestureDetector(context, ScaleListener())
    imageMatrix = newMatrix
    // MATRIX scale type makes imageMatrix alone decide how the drawable is placed.
    scaleType = ScaleType.MATRIX
  }

  private fun configureTouchListener() {
    setOnTouchListener { _, event ->
      scaleDetector?.onTouchEvent(event)
      // The scale detector sees every event first, so its onScaleBegin can switch mode to ZOOM
      // before ACTION_MOVE is checked.
      val curr = PointF(event.x, event.y)

      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          lastPoint.set(curr)
          startPoint.set(lastPoint)
          mode = State.DRAG
        }
        MotionEvent.ACTION_MOVE -> if (mode == State.DRAG) {
          val deltaX = curr.x - lastPoint.x
          val deltaY = curr.y - lastPoint.y
          // On an axis where the scaled image fits inside the view, the movement is ignored, so
          // the image only pans along axes it overflows.
          val fixTransX = getFixDragTranslation(deltaX, viewWidth, originalWidth * saveScale)
          val fixTransY = getFixDragTranslation(deltaY, viewHeight, originalHeight * saveScale)
          newMatrix.postTranslate(fixTransX, fixTransY)
          fixTranslation()
          // Uses PointF's set operator, making each move's delta relative to the previous event
          // rather than the gesture start.
          lastPoint[curr.x] = curr.y
        }
        MotionEvent.ACTION_UP -> {
          mode = State.NONE
          val xDiff = abs(curr.x - startPoint.x).toInt()
          val yDiff = abs(curr.y - startPoint.y).toInt()
          // A release within 3 px of the press on both axes counts as a tap; anything farther was
          // a drag.
          if (xDiff < CLICK && yDiff < CLICK) {
            performClick()
          }
        }
        // Lifting one finger of a pinch ends the mode, so the remaining finger does not start
        // panning.
        MotionEvent.ACTION_POINTER_UP -> mode = State.NONE
      }
      // The matrix is reapplied and the view redrawn after every event, including ones that
      // changed nothing.
      imageMatrix = newMatrix
      invalidate()
      // Consuming every event keeps the following MOVE and UP events of the gesture coming to this
      // listener.
      return@setOnTouchListener true
    }
  }

  private fun fixTranslation() {
    newMatrix.getValues(translationValues)
    val transX = translationValues[Matrix.MTRANS_X]
    val transY = translationValues[Matrix.MTRANS_Y]

    val fixTransX =
      getFixTranslation(transX, viewWidth.toFloat(), originalWidth * saveScale)
    val fixTransY =
      getFixTranslation(transY, viewHeight.toFloat(), originalHeight * saveScale)
    // The correction is applied only when the image is out of bounds, so in-bounds positions are
    // left untouched.
    if (fixTransX != 0f || fixTransY != 0f) newMatrix.postTranslate(fixTransX, fixTransY)
  }

  private fun getFixDragTranslation(delta: Float, viewSize: Int, contentSize: Float): Float =
    if (contentSize <= viewSize.toFloat()) 0f else delta

  private fun getFixTranslation(trans: Float, viewSize: Float, contentSize: Float): Float {
    val minTrans: Float
    val maxTrans: Float

    // Example with view 1000: content 1600 allows translations from -600 to 0, and content 800
    // allows 0 to 200, which keeps small content inside the view and large content covering it.
    when (contentSize <= viewSize) {
      true -> {
        minTrans = 0f
        maxTrans = viewSize - contentSize
      }
      else -> {
        minTrans = viewSize - contentSize
        maxTrans = 0f
      }
    }

    // Returns the shift back to the nearest bound, for instance trans -700 with a minimum of -600
    // gives +100, and trans 250 with a maximum of 200 gives -50.
    if (trans < minTrans) {
      return -trans + minTrans
    }

    if (trans > maxTrans) {
      return -trans + maxTrans
    }

    return 0f
  }

  private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
      mode = State.ZOOM
      return true
    }

    override fun onScale(detector: ScaleGestureDetector?): Boolean {
      if (detector == null) return true
      var mScaleFactor = detector.scaleFactor
      val origScale = saveScale
      saveScale *= mScaleFactor
      // Example: with saveScale 3.5 and a factor of 1.5 the product 5.25 is capped at 4, and the
      // factor becomes 4 / 3.5 ≈ 1.143, so the matrix lands exactly on the limit.
      if (saveScale > MAX_SCALE) {
        saveScale = MAX_SCALE
        mScaleFactor = MAX_SCALE / origScale
      } else if (saveScale < MIN_SCALE) {
        saveScale = MIN_SCALE
        mScaleFactor = MIN_SCALE / origScale
      }

      // While the scaled image fits inside the view on either axis it scales about the view
      // center, keeping it centered; once it overflows both axes it scales about the fingers'
      // focus point.
      when (originalWidth * saveScale <= viewWidth || originalHeight * saveScale <= viewHeight) {
        true -> newMatrix.postScale(
          mScaleFactor,
          mScaleFactor,
          viewWidth / 2f,
          viewHeight / 2f
        )
        else -> newMatrix.postScale(
          mScaleFactor,
          mScaleFactor,
          detector.focusX,
          detector.focusY
        )
      }

      fixTranslation()
      return true
    }
  }

  companion object {
    private const val MIN_SCALE = 1f
    private const val MAX_SCALE = 4f
    /**
     * The tap tolerance in pixels, compared against the whole-pixel distance between press and
     * release.
     */
    private const val CLICK = 3
  }

}
