/*
 * Shows a full-screen country picker whose list, preselected country and display flags come from
 * the arguments Bundle that newInstance fills. onViewCreated reads that Bundle back, builds the
 * list adapter, connects the search view to the adapter's filter, and connects the close icon to
 * dismissal. Picking a country, cancelling, closing and calling dismiss all funnel into
 * dismissAllowingStateLoss. That method hides the keyboard and then runs the dismiss listener
 * before the framework dismissal. The listeners are set through chainable setters before show and
 * live only in fields, so a recreated instance starts with the no-op defaults.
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
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uae.unilabs.R
import uae.unilabs.data.model.CountryModel
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.utils.extension.hideKeyboard
import uae.unilabs.views.adapter.CountriesListAdapter

class CountriesDialog : DialogFragment() {
    /**
     * The no-op default lets both listeners be invoked without null checks when the caller never
     * sets them.
     */
    private var onDismissListener: () -> Unit = {}
    private var onCountrySelectedListener: (CountryModel) -> Unit = {}
    /**
     * Created in onViewCreated, so the safe calls in updateSearchResults do nothing if filtering
     * is triggered before the view exists.
     */
    private var adapter : CountriesListAdapter? = null

    /**
     * Use a full-screen theme without a title bar
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar)
    }

    /**
     * Set the window's background color
     * Inflate the DialogFragment's layout
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()

        dialog?.window?.setBackgroundDrawable(ColorDrawable(getColorWithId(context, R.color.black20)))
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // only after this method returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return inflater.inflate(R.layout.dialog_countries, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The Bundle yields a plain Parcelable array, so this cast relies on newInstance having
        // stored CountryModel items; without arguments the list is empty.
        @Suppress("UNCHECKED_CAST")
        val countries = (arguments?.getParcelableArray(BUNDLE_EXTRA_COUNTRIES) ?: arrayOf<Parcelable>())
            .toList() as List<CountryModel>
        val selectedCountry = arguments?.getParcelable<CountryModel?>(BUNDLE_EXTRA_SELECTED_COUNTRY)
        // Falls back to true only when arguments are absent; newInstance always stores every flag,
        // with nationality defaulting to false there.
        val showNationality = arguments?.getBoolean(BUNDLE_EXTRA_SHOW_NATIONALITY) ?: true
        val showPrefix = arguments?.getBoolean(BUNDLE_EXTRA_SHOW_PREFIX) ?: true
        val displaySearchView = arguments?.getBoolean(BUNDLE_EXTRA_DISPLAY_SEARCH_VIEW) ?: true
        isCancelable = arguments?.getBoolean(BUNDLE_EXTRA_CANCELLABLE) ?: true

        // When nationality is shown, the list is sorted by nationality, otherwise the caller's
        // order is kept; tapping a row starts dismissal before the selection listener runs.
        adapter = CountriesListAdapter(
            if (showNationality) countries.sortedBy { it.nationality } else countries,
            selectedCountry?.id ?: "",
            showNationality, showPrefix
        ) {
            dismiss()
            onCountrySelectedListener.invoke(it)
        }

        requireView().findViewById<SearchView>(R.id.searchView).visibility =
            if (displaySearchView) View.VISIBLE else View.GONE
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    updateSearchResults(newText)

                    // Returning false leaves SearchView's default handling in place, and
                    // submitting filters exactly like typing.
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    updateSearchResults(query)

                    return false
                }
            })

        requireView().findViewById<RecyclerView>(R.id.countriesList).apply {
            layoutManager = LinearLayoutManager(this@CountriesDialog.context, RecyclerView.VERTICAL, false)
            adapter = this@CountriesDialog.adapter
        }

        // The close icon dismisses even when isCancelable is false, because that flag only governs
        // back presses and outside touches.
        requireView().findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    /**
     * The window's attributes are changed here because the window exists by this point; they are
     * assigned back so the MATCH_PARENT width and height take effect.
     */
    override fun onStart() {
        super.onStart()
        val dialog = getDialog()
        val params: WindowManager.LayoutParams? = dialog?.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        getDialog()?.window?.attributes = params
    }

    /**
     * Committing while allowing state loss keeps a show after the host's state is saved from
     * throwing; the dialog is added under the given tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().apply {
            add(this@CountriesDialog, tag)
        }.commitAllowingStateLoss()
    }

    /**
     * Back presses and outside touches take the same path as every other dismissal, so the dismiss
     * listener still fires.
     */
    override fun onCancel(dialog: DialogInterface) {
        dismissAllowingStateLoss()
    }

    /**
     * Redirected so callers of dismiss also get the keyboard hiding and the listener call.
     */
    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // The listener and the real dismissal both run in hideKeyboard's callback, so the listener
        // fires before the fragment is removed.
        hideKeyboard(requireView().findViewById(R.id.searchView)) {
            onDismissListener.invoke()

            super.dismissAllowingStateLoss()
        }
    }

    private fun updateSearchResults(text: String?) {
        // Filtering is asynchronous; the empty-state message is updated in the completion
        // callback, and it stays hidden when the adapter is missing.
        adapter?.filter?.filter(text) {
            requireView().findViewById<TextView>(R.id.emptyViewMessage).visibility = when (adapter?.getCurrentCountriesList()?.isEmpty()) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    /**
     * Returns this so calls chain, for example newInstance(list, null).setOnDismissListener {
     * }.setOnCountrySelectedListener { }.show(manager).
     */
    fun setOnDismissListener(listener: () -> Unit) = this.apply {
        this.onDismissListener = listener
    }

    fun setOnCountrySelectedListener(listener: (CountryModel) -> Unit) = this.apply {
        this.onCountrySelectedListener = listener
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    companion object {
        private const val TAG = "CountriesDialog"

        private const val BUNDLE_EXTRA_COUNTRIES = "bundle_extra_countries"
        private const val BUNDLE_EXTRA_SELECTED_COUNTRY = "bundle_extra_selected_country"
        private const val BUNDLE_EXTRA_SHOW_NATIONALITY = "bundle_extra_show_nationality"
        private const val BUNDLE_EXTRA_SHOW_PREFIX = "bundle_extra_show_prefix"
        private const val BUNDLE_EXTRA_DISPLAY_SEARCH_VIEW = "bundle_extra_display_search_view"
        private const val BUNDLE_EXTRA_CANCELLABLE = "bundle_extra_cancellable"

        /**
         * Nationality display is off by default, while the prefix, search view and cancellability
         * default to on; a null selectedCountry is stored as null.
         */
        fun newInstance(listOfCountries: List<CountryModel>, selectedCountry: CountryModel?, displayNationality: Boolean = false, showPrefix: Boolean = true,
                        displaySearchView: Boolean = true, cancellable: Boolean = true) =
            CountriesDialog().apply {
                arguments = Bundle().apply {
                    putParcelableArray(BUNDLE_EXTRA_COUNTRIES, listOfCountries.toTypedArray())
                    putParcelable(BUNDLE_EXTRA_SELECTED_COUNTRY, selectedCountry)
                    putBoolean(BUNDLE_EXTRA_SHOW_NATIONALITY, displayNationality)
                    putBoolean(BUNDLE_EXTRA_SHOW_PREFIX, showPrefix)
                    putBoolean(BUNDLE_EXTRA_DISPLAY_SEARCH_VIEW, displaySearchView)
                    putBoolean(BUNDLE_EXTRA_CANCELLABLE, cancellable)
                }
            }
    }
}
