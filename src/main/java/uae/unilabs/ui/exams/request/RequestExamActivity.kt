/*
 * Runs a four-step exam request flow in one container and tracks the current step as an index into
 * navigationTags. The presenter passes step actions to onStepActionReceived, and each action hides
 * the current fragment, then shows or adds the fragment at the new index. Fragments are hidden
 * rather than replaced, so a step that was visited before reappears as the same instance. The
 * system back button goes through the same step logic.
 */
package uae.unilabs.ui.exams.request

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.model.UnitModel
import uae.unilabs.ui.exams.request.expo.RequestExamExpoDetailsFragment
import uae.unilabs.ui.exams.request.info.job.RequestExamJobInfoFragment
import uae.unilabs.ui.exams.request.info.personal.RequestExamPersonalInfoFragment
import uae.unilabs.ui.exams.request.location.RequestExamChooseLocationFragment
import uae.unilabs.utils.Constants

class RequestExamActivity : BaseActivity<RequestExamContract.View, RequestExamContract.Presenter>(),
    RequestExamContract.View {

    override fun setScreenName() = SCREEN_NAME

    companion object {
        private const val EXTRA_SELECTED_UNIT = "extra_selected_unit"
        private const val EXTRA_PARENT_SCREEN_NAME = "extra_parent_screen_name"

        private const val SCREEN_NAME = "ScheduleNewExamScreen"

        /**
         * selectedUnit is stored as a parcelable extra and is later passed to the location step.
         * parentScreenName is written to the intent, but this class never reads it back.
         */
        fun getIntent(
            context: Context,
            selectedUnit: UnitModel? = null,
            parentScreenName: String
        ): Intent {
            return Intent(context, RequestExamActivity::class.java).apply {
                putExtra(EXTRA_SELECTED_UNIT, selectedUnit)
                putExtra(EXTRA_PARENT_SCREEN_NAME, parentScreenName)
            }
        }
    }

    // navigation
    private var navigationIndex = 0

    // selected unit
    private var selectedUnit: UnitModel? = null

    /**
     * The order of these tags sets the step order, and navigationIndex picks a tag from it. For
     * example, SKIP_FORWARD from index 1 lands on index 3, which is the expo details step.
     */
    private val navigationTags = arrayOf(
        RequestExamChooseLocationFragment.TAG,
        RequestExamPersonalInfoFragment.TAG,
        RequestExamJobInfoFragment.TAG,
        RequestExamExpoDetailsFragment.TAG
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation this calls onBackPressed while navigationIndex is 0, and that path calls
        // finish(), so a restored activity closes instead of rebuilding the flow.
        if (savedInstanceState != null) {
            onBackPressed()
            return
        }

        setContentView(R.layout.activity_request_exam)

        selectedUnit = intent?.getParcelableExtra(EXTRA_SELECTED_UNIT)

        // The first step is added directly under its tag, so the later lookup by navigationTags[0]
        // can find it.
        supportFragmentManager
            .beginTransaction()
            .add(
                R.id.container,
                RequestExamChooseLocationFragment.newInstance(selectedUnit),
                RequestExamChooseLocationFragment.TAG
            ).commitAllowingStateLoss()
    }

    /**
     * Back is treated as a BACK step action: it moves to the previous step, or it finishes the
     * activity on the first step.
     */
    override fun onBackPressed() {
        onStepActionReceived(Constants.StepAction.BACK)
    }

    override fun createPresenter(): RequestExamContract.Presenter {
        val presenter: RequestExamPresenter by inject { parametersOf(this) }
        return presenter
    }

    /**
     * EXIT always finishes the activity, and BACK on step 0 does too. Both return before any
     * fragment transaction starts.
     */
    override fun onStepActionReceived(stepAction: Constants.StepAction) {
        when (stepAction) {
            Constants.StepAction.EXIT -> {
                finish()
                return
            }

            Constants.StepAction.BACK -> {
                if (navigationIndex == 0) {
                    finish()
                    return
                }
            }

            else -> {}
        }

        // Forward moves slide the new fragment in from the right, and backward moves slide it in
        // from the left. Any other action uses a fade.
        val animations = when (stepAction) {
            Constants.StepAction.FORWARD,
            Constants.StepAction.SKIP_FORWARD -> {
                arrayOf(R.anim.fragment_enter_from_right, R.anim.fragment_exit_to_left)
            }

            Constants.StepAction.BACK,
            Constants.StepAction.SKIP_BACK -> {
                arrayOf(R.anim.fragment_enter_from_left, R.anim.fragment_exit_to_right)
            }

            else -> {
                arrayOf(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        val enterAnimation = animations[0]
        val exitAnimation = animations[1]

        // The current fragment is looked up before the index changes, because it is the one that
        // gets hidden.
        val oldFragment =
            supportFragmentManager.findFragmentByTag(navigationTags[navigationIndex])

        val transaction = supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(enterAnimation, exitAnimation)
            .hide(oldFragment!!)

        when (stepAction) {
            Constants.StepAction.FORWARD -> navigationIndex += 1
            Constants.StepAction.SKIP_FORWARD -> navigationIndex += 2
            Constants.StepAction.BACK -> navigationIndex -= 1
            Constants.StepAction.SKIP_BACK -> navigationIndex -= 2

            else -> {}
        }

        // If a fragment already exists under the new tag, it is shown with its previous state.
        // Otherwise getFragmentFromTag creates it and adds it under that tag.
        val tag = navigationTags[navigationIndex]
        val newFragment = supportFragmentManager.findFragmentByTag(tag)

        if (newFragment != null)
            transaction.show(newFragment)
        else
            transaction.add(R.id.container, getFragmentFromTag(tag), tag)

        transaction.commitAllowingStateLoss()
    }

    // region 'Helpers'
    private fun getFragmentFromTag(tag: String): Fragment {
        // Any tag that doesn't match one of the first three steps produces the expo details
        // fragment.
        return when (tag) {
            RequestExamChooseLocationFragment.TAG -> {
                RequestExamChooseLocationFragment.newInstance(selectedUnit)
            }

            RequestExamPersonalInfoFragment.TAG -> {
                RequestExamPersonalInfoFragment.newInstance()
            }

            RequestExamJobInfoFragment.TAG -> {
                RequestExamJobInfoFragment.newInstance()
            }

            else -> {
                RequestExamExpoDetailsFragment.newInstance()
            }
        }
    }
    // endregion
}
