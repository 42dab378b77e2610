/*
 * A TabLayout that acts as a row of spaced page dots. Attaching it to a ViewPager rebuilds the
 * tabs as one empty tab per adapter page. Each tab view then gets horizontal margins so the dots
 * are evenly spaced.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import uae.unilabs.R

class OnBoardTabLayout : TabLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setupWithViewPager(viewPager: ViewPager?) {
        super.setupWithViewPager(viewPager)
        // A null pager or adapter counts as zero pages, which leaves no tabs.
        setNumOfTabs(viewPager?.adapter?.count ?: 0)
    }


    private fun setNumOfTabs(numOfTabs: Int) {
        val offset = context.resources.getDimension(R.dimen.on_board_page_indicator_margin).toInt()
        removeAllTabs()
        // With one page or none, every tab stays removed, so no indicator is shown.
        if (numOfTabs > 1) {
            for (i in 0 until numOfTabs) {
                addTab(newTab())
                // Child 0 of the TabLayout is the strip that holds the tab views; index i is the
                // tab just added.
                val viewGroup = getChildAt(0) as ViewGroup
                val positionView = viewGroup.getChildAt(i)
                val marginLayoutParams = positionView.layoutParams as ViewGroup.MarginLayoutParams
                // The first tab only gets a right margin, the last only a left margin, and middle
                // tabs get both. With three tabs and offset 8 this gives (0,8), (8,8) and (8,0),
                // so neighbouring tabs are 16 apart.
                if (i == 0) {
                    marginLayoutParams.setMargins(0, 0, offset, 0)
                } else if (i == numOfTabs - 1) {
                    marginLayoutParams.setMargins(offset, 0, 0, 0)
                } else {
                    marginLayoutParams.setMargins(offset, 0, offset, 0)
                }
                positionView.requestLayout()
            }
        }
    }
}
