package uae.unilabs.views.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import uae.unilabs.R

/**
 * A spinner over the screen while work is in progress. The base screens keep one instance and show
 * and dismiss it again and again, so it is added and removed by plain transactions, and isShowing
 * changes as soon as show or dismiss is called, before the transaction runs.
 */
class LoadingDialog : DialogFragment() {

    var isShowing = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only dismiss takes it away, so isShowing stays true to what is on screen.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A transparent window, so only the spinner's layout shows over the screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Must come before the window gets its content.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        isShowing = true
        // Adding an instance that is already added throws, so callers check isShowing first.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        isShowing = false
        // Dismiss before any show throws, as the fragment has no manager yet.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    companion object {
        private const val TAG = "LoadingDialog"

        fun newInstance() = LoadingDialog()
    }
}
