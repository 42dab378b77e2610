/*
 * Shows a fixed list of countries in a RecyclerView and lets the user narrow it with a
 * case-insensitive search on the country name. Rows always come from filteredList, which starts as
 * the full list. SearchFilter builds the matching subset in performFiltering, and publishResults
 * swaps that subset in and redraws. Each row highlights the country whose id equals selectedId and
 * passes the tapped country to onCountrySelected.
 */
package uae.unilabs.views.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uae.unilabs.R
import uae.unilabs.data.model.CountryModel
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.utils.extension.inflateLayoutOnParent

class CountriesListAdapter(
    private val countries: List<CountryModel>,
    private val selectedId: String,
    private val showNationality: Boolean,
    private val showPrefix: Boolean,
    private val onCountrySelected: (CountryModel) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private var countryFilter: SearchFilter? = null
    /**
     * Starts as the full list so rows show before any search; only publishResults replaces it.
     */
    private var filteredList: List<CountryModel> = countries

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        CountryViewHolder(parent.inflateLayoutOnParent(R.layout.item_country_list))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is CountryViewHolder) return
        // Position indexes filteredList rather than countries, so it stays consistent with
        // getItemCount after a search.
        val country = filteredList[position]
        holder.bind(country)
    }

    override fun getItemCount(): Int = filteredList.size

    override fun getFilter(): Filter {
        // The filter is created once on first request and reused for every later query.
        if (countryFilter == null) {
            countryFilter = SearchFilter()
        }
        return countryFilter!!
    }

    /**
     * Returns what is currently displayed, so a position maps to the filtered entry, not the
     * original one.
     */
    fun getCurrentCountriesList(): List<CountryModel> = filteredList

    inner class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val countryName: TextView = itemView.findViewById(R.id.countryName)
        private val countryPrefix: TextView = itemView.findViewById(R.id.countryPrefix)

        fun bind(country: CountryModel) {
            // The label is either nationality or name, and a null value shows as blank text.
            countryName.text = if (showNationality) country.nationality ?: ""
            else country.name ?: ""

            val phoneCode = country.phoneCode ?: ""
            // Normalises the dialling code: "971" becomes "+971", "+971" stays as is, and null or
            // blank gives empty text.
            countryPrefix.text = when {
                phoneCode.isBlank() -> ""
                !phoneCode.startsWith("+") -> "+$phoneCode"
                else -> phoneCode
            }
            // The prefix is hidden entirely when showPrefix is false, even if a code was set
            // above.
            countryPrefix.visibility = if (showPrefix) View.VISIBLE else View.GONE

            // The colour is reset on every bind, so a recycled view does not keep the previous
            // row's highlight.
            countryName.setTextColor(
                itemView.context.getColorWithId(
                    if (country.id == selectedId) R.color.orange else R.color.regularText
                )
            )

            itemView.setOnClickListener { onCountrySelected(country) }
        }
    }

    inner class SearchFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()

            // A null or empty query restores the complete list.
            if (constraint.isNullOrEmpty()) {
                results.values = countries
                results.count = countries.size
            } else {
                // Only the name is matched, whatever showNationality displays; a null name becomes
                // "", which matches no non-empty query.
                val filtered = countries.filter {
                    (it.name ?: "").lowercase()
                        .contains(constraint.toString().lowercase())
                }
                results.values = filtered
                results.count = filtered.size
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Any result that is not a list leaves the adapter empty.
            filteredList = when (val values = results?.values) {
                is List<*> -> values as List<CountryModel>
                else -> emptyList()
            }

            // A full redraw is used because the new list can differ at any position.
            notifyDataSetChanged()
        }
    }
}
