/*
 * Shows a bottom-sheet menu. Chained setters store its title, option views, dismiss callback and
 * expansion flag in plain fields and return the same instance. Those fields are read only once, in
 * setupUI from onViewCreated, so they must be set before show. Showing and every dismissal path
 * (dismiss, cancel, close icon, option click) use state-loss-tolerant transactions, and each
 * dismissal runs onDismissListener before the fragment is removed.
 */
package uae.unilabs.views.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import uae.unilabs.R

class OptionsBottomDialog : BottomSheetDialogFragment() {
    private var titleText: String = ""
    private var views: Array<out View> = arrayOf()
    /**
     * Each action runs when its view is clicked, and then the dialog closes.
     */
    private var viewsWithActions: List<Pair<View, () -> Unit>> = listOf()
    private var onDismissListener: () -> Unit = {}
    private var fullExtent: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This is requested here because onCreateView runs before the dialog's content is set, and
        // window features can still be requested at that point.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_options_bottom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.add(this, tag)
        // Committing with state loss lets show be called even after the host activity has saved
        // its state, where a plain commit would throw.
        ft.commitAllowingStateLoss()
    }

    override fun onCancel(dialog: DialogInterface) {
        dismissAllowingStateLoss()
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // The callback runs before the superclass removes the fragment, so it fires the same way
        // for cancel, the close icon and option clicks.
        onDismissListener.invoke()
        super.dismissAllowingStateLoss()
    }

    private fun setupUI() {
        view!!.findViewById<TextView>(R.id.title).text = titleText
        view!!.findViewById<ImageView>(R.id.closeIcon).setOnClickListener { dismissAllowingStateLoss() }

        // Plain views take precedence; the views with actions are only used when none were set
        if (views.isNotEmpty()) {
            views.forEach {
                view!!.findViewById<LinearLayout>(R.id.optionsContainer).addView(it)
            }
        } else {
            viewsWithActions.forEach { (v, a) ->
                v.setOnClickListener {
                    a.invoke()
                    dismissAllowingStateLoss()
                }
                view!!.findViewById<LinearLayout>(R.id.optionsContainer).addView(v)
            }
        }

        // The listener is registered before the dialog appears, so the sheet opens fully expanded
        // on first show rather than at its peek height.
        if (fullExtent) dialog?.setOnShowListener { di ->
            (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    /**
     * Each setter returns this instance so calls chain, for example
     * newInstance().setTitle(t).setFullExtent(true).show(fm).
     */
    fun setTitle(text: String) = this.also {
        titleText = text
    }

    fun setViews(vararg viewsToAdd: View) = this.also {
        views = viewsToAdd
    }

    fun setViewsWithActions(viewsAndActions: List<Pair<View, () -> Unit>>) = this.also {
        viewsWithActions = viewsAndActions
    }

    fun setOnDismissListener(listener: () -> Unit) = this.also {
        onDismissListener = listener
    }

    fun setFullExtent(full: Boolean) = this.also {
        fullExtent = full
    }

    companion object {
        fun newInstance() = OptionsBottomDialog()

        /**
         * This is the tag that show(fragmentManager) passes to the transaction.
         */
        val TAG: String = OptionsBottomDialog::class.java.canonicalName
    }
}
