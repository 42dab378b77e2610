/*
 * Shows a full-screen, searchable list of DialogItem rows, set up by chained calls. newInstance
 * puts the items and the selected id into the arguments. The set... calls fill plain fields, and
 * show adds the fragment. onViewCreated reads the arguments, builds the adapter and wires search,
 * reset and close. Each query change filters the adapter and then shows or hides the empty
 * message. The title, colour, reset flag and listeners live only in fields, not in the arguments,
 * so a fragment the system recreates starts with their defaults.
 */
package uae.unilabs.views.dialog

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uae.unilabs.R
import uae.unilabs.data.model.DialogItem
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.utils.extension.hideKeyboard
import uae.unilabs.views.adapter.DialogItemsListAdapter

/**
 * Full-screen list of items with a search field, like CountriesDialog. A tap on an item closes the
 * dialog and hands the item on; the optional reset button closes it and hands on null.
 */
class ItemsListDialog : DialogFragment() {
    private var titleText = ""
    @ColorRes
    private var selectedTextColor = R.color.red
    private var resetFiltersEnabled = false
    /**
     * Gets null when the reset button is pressed.
     */
    private var onItemSelectedListener: (DialogItem?) -> Unit = {}
    private var onDismissListener: () -> Unit = {}
    /**
     * Created in onViewCreated and null before that; updateSearchResults reaches it only through
     * safe calls.
     */
    private var adapter: DialogItemsListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requestFeature only works before the dialog's content view is set, and DialogFragment
        // sets it after onCreateView returns.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(getColorWithId(requireContext(), R.color.black20)))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_items_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // newInstance stores a List<DialogItem>, so every element is a DialogItem.
        @Suppress("UNCHECKED_CAST")
        val items = (arguments?.getParcelableArray(BUNDLE_EXTRA_ITEMS) ?: arrayOf<Parcelable>())
            .toList() as List<DialogItem>
        // A missing id becomes an empty string, so the adapter never gets null.
        val selectedItemId = arguments?.getString(BUNDLE_EXTRA_SELECTED_ITEM_ID).orEmpty()

        // dismiss is called before the listener, so closing has already started when the chosen
        // item is handed on.
        adapter = DialogItemsListAdapter(items, selectedItemId, selectedTextColor) {
            dismiss()
            onItemSelectedListener.invoke(it)
        }

        requireView().findViewById<TextView>(R.id.title).text = titleText
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    updateSearchResults(newText)
                    // Change and submit filter the same way, and returning false keeps
                    // SearchView's own handling.
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    updateSearchResults(query)
                    return false
                }
            })

        requireView().findViewById<RecyclerView>(R.id.itemsList).apply {
            layoutManager = LinearLayoutManager(this@ItemsListDialog.context, RecyclerView.VERTICAL, false)
            adapter = this@ItemsListDialog.adapter
        }

        requireView().findViewById<TextView>(R.id.resetFilters).apply {
            // The flag is read once here, so enableResetFiltersButton must be called before the
            // view is created.
            visibility = if (resetFiltersEnabled) View.VISIBLE else View.GONE
            setOnClickListener {
                dismiss()
                onItemSelectedListener.invoke(null)
            }
        }

        requireView().findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            // The close icon hands nothing to the item listener; only the dismiss listener runs.
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        // The window from the theme is not full size, so it is stretched to MATCH_PARENT in both
        // directions each time the dialog starts.
        val params: WindowManager.LayoutParams? = dialog?.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // commitAllowingStateLoss lets show run even after the host has saved its state, without
        // throwing.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    override fun onCancel(dialog: DialogInterface) {
        // A back press or a touch outside takes the same close path, so the dismiss listener runs.
        dismissAllowingStateLoss()
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    /**
     * Every close path ends here; the dialog closes and the dismiss listener runs once the
     * keyboard is hidden.
     */
    override fun dismissAllowingStateLoss() {
        // requireView throws when there is no view, so this needs to run between onViewCreated and
        // onDestroyView.
        hideKeyboard(requireView().findViewById(R.id.searchView)) {
            onDismissListener.invoke()

            // super runs inside the callback, so the fragment is removed only after the keyboard
            // is hidden and the dismiss listener has run.
            super.dismissAllowingStateLoss()
        }
    }

    private fun updateSearchResults(text: String?) {
        // Filter works off the main thread and calls back once the results are published, so the
        // empty check sees the filtered list.
        adapter?.filter?.filter(text) {
            requireView().findViewById<TextView>(R.id.emptyViewMessage).visibility =
                if (adapter?.getCurrentItemsList()?.isEmpty() == true) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each setter returns the dialog for chaining, e.g. newInstance(items,
     * id).setTitle(t).setOnItemSelectedListener { }.show(fm).
     */
    fun setTitle(text: String) = this.apply {
        titleText = text
    }

    fun setSelectedTextColor(@ColorRes color: Int) = this.apply {
        selectedTextColor = color
    }

    fun enableResetFiltersButton() = this.apply {
        resetFiltersEnabled = true
    }

    fun setOnItemSelectedListener(listener: (DialogItem?) -> Unit) = this.apply {
        onItemSelectedListener = listener
    }

    fun setOnDismissListener(listener: () -> Unit) = this.apply {
        onDismissListener = listener
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    companion object {
        private const val TAG = "ItemsListDialog"

        private const val BUNDLE_EXTRA_ITEMS = "bundle_extra_items"
        private const val BUNDLE_EXTRA_SELECTED_ITEM_ID = "bundle_extra_selected_item_id"

        fun newInstance(listOfItems: List<DialogItem>, selectedItemId: String) =
            ItemsListDialog().apply {
                arguments = Bundle().apply {
                    // Stored as a Parcelable array; onViewCreated casts it back to a list of
                    // DialogItem.
                    putParcelableArray(BUNDLE_EXTRA_ITEMS, listOfItems.toTypedArray())
                    putString(BUNDLE_EXTRA_SELECTED_ITEM_ID, selectedItemId)
                }
            }
    }
}
