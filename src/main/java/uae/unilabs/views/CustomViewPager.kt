/*
 * A ViewPager whose page scrolls all run for a fixed 950 ms. Each constructor swaps the pager's
 * private scroller field for a SpeedScroller by reflection; if that fails, the error is printed
 * and the stock scroller stays. SpeedScroller then ignores the duration passed to every
 * startScroll call and uses the fixed value instead.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.Scroller

import androidx.viewpager.widget.ViewPager

import java.lang.reflect.Field

/**
 * A custom implementation of [ViewPager] with a fixed page
 * scrolling duration.
 */
class CustomViewPager : ViewPager {

    /**
     * Holds the installed scroller; it stays null if the field cannot be found.
     */
    private var speedScroller: SpeedScroller? = null

    constructor(context: Context) : super(context) {
        try {
            val viewPager = ViewPager::class.java
            val declaredField: Field = viewPager.getDeclaredField("mScroller")
            declaredField.isAccessible = true
            // The DecelerateInterpolator makes each page slide slow down as it settles.
            speedScroller = SpeedScroller(context, DecelerateInterpolator())
            declaredField[this] = speedScroller
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        try {
            val viewPager = ViewPager::class.java
            val declaredField: Field = viewPager.getDeclaredField("mScroller")
            declaredField.isAccessible = true
            speedScroller = SpeedScroller(context, DecelerateInterpolator())
            declaredField[this] = speedScroller
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val SCROLLING_DURATION = 950
    }

    class SpeedScroller : Scroller {

        constructor(context: Context) : super(context)

        constructor(context: Context, interpolator: Interpolator) : super(context, interpolator)

        constructor(context: Context, interpolator: Interpolator, flywheel: Boolean) : super(context, interpolator, flywheel)

        /**
         * The requested duration is discarded, so short and long page moves both take the same
         * time.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, SCROLLING_DURATION)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, SCROLLING_DURATION)
        }

    }

}
