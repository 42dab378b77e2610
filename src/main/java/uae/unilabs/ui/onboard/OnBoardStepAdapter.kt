/*
 * Serves the step fragments in the order supplied, with only the current page resumed while the
 * others stay started.
 */
package uae.unilabs.ui.onboard

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class OnBoardStepAdapter(fragmentManager: FragmentManager, private val fragments: List<OnBoardStepFragment>) :
    FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = fragments.size

    override fun getItem(position: Int): OnBoardStepFragment = fragments[position]
}
