/*
 * Shows units as RecyclerView cards, with a text search plus optional specialty and district
 * narrowing. The source list `units` is never changed. `SearchFilter` matches units on a worker
 * thread, then `publishResults` replaces `filteredList` and notifies the adapter.
 * `filterBySpecialty` then trims that new list in place. `bind` reads `filteredList` for the shown
 * text, the select button and the edge margins.
 */
package uae.unilabs.ui.units

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uae.unilabs.R
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.convertDpToPixelInt
import uae.unilabs.utils.extension.inflateLayoutOnParent
import uae.unilabs.views.UnitSpecialtyIconsView

class UnitsListAdapter(
    private var units: List<UnitModel>,
    private val specialtyIcons: List<SpecialtyModel>,
    private val favoriteUnitId: Int,
    private val selectionMode: Constants.UnitSelectionMode,
    private val onUnitClicked: (unit: UnitModel) -> Unit,
    private val onSelectClicked: (unit: UnitModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private var unitFilter: SearchFilter? = null
    /**
     * The list actually displayed, starting as a copy of every unit; item count and binding both
     * read it, and each published search replaces it.
     */
    private var filteredList: ArrayList<UnitModel> = ArrayList(units)

    override fun getItemCount() = filteredList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UnitViewHolder(parent.inflateLayoutOnParent(R.layout.item_unit_list))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? UnitViewHolder)?.bind(filteredList[position])
    }

    override fun getFilter(): Filter {
        // Built lazily on first request and reused, so every search goes through one filter
        // instance.
        if (unitFilter == null) {
            unitFilter = SearchFilter()
        }
        return unitFilter!!
    }

    /**
     * Returns the live list reference, so it reflects in-place pruning but not later replacements
     * by a new search.
     */
    val currentUnitsList get() = filteredList

    fun filterBySpecialty(
        unitName: String,
        specialtyId: String,
        districtId: String,
        onFilteringFinished: () -> Unit
    ) {
        // The lambda is the filter's completion listener, which Android runs after publishResults,
        // so the pruning below applies to the fresh search result rather than the previous one. An
        // empty specialtyId or districtId skips that constraint. For example, name "lab" with
        // specialty "3" keeps units whose name or address contains "lab" and whose specialties
        // include "3".
        filter.filter(unitName) {
            if (specialtyId.isNotEmpty()) {
                filteredList.removeAll { !it.specialties.contains(specialtyId) }
            }
            if (districtId.isNotEmpty()) {
                filteredList.removeAll { it.districtId != districtId }
            }
            onFilteringFinished()
        }
    }

    private inner class UnitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val unitName: TextView = itemView.findViewById(R.id.unitName)
        private val unitDistance: TextView = itemView.findViewById(R.id.unitDistance)
        private val specialtiesView: UnitSpecialtyIconsView =
            itemView.findViewById(R.id.specialtiesView)
        private val selectUnit = itemView.findViewById<TextView>(R.id.selectUnit)

        fun bind(unit: UnitModel) {
            unitName.text = unit.name ?: ""
            unitDistance.apply {
                // A negative distance hides the label; 0.0 still shows, formatted as "0.00".
                visibility = if (unit.distance >= 0.0) View.VISIBLE else View.GONE
                if (unit.distance >= 0.0)
                    text = itemView.context.getString(
                        R.string.map_unit_distance, String.format("%.2f", unit.distance)
                    )
            }
            specialtiesView.setSpecialties(unit.specialties.filterNotNull(), specialtyIcons)

            selectUnit.apply {
                // DETAILS mode hides the button. In FAVORITE mode, the unit matching
                // favoriteUnitId offers removal and all others offer selection.
                val selectable = selectionMode != Constants.UnitSelectionMode.DETAILS
                visibility = if (selectable) View.VISIBLE else View.GONE
                if (selectable) {
                    setText(
                        if (unit.id == favoriteUnitId && selectionMode == Constants.UnitSelectionMode.FAVORITE)
                            R.string.remove else R.string.select
                    )
                    setOnClickListener {
                        onSelectClicked(unit)
                    }
                }
            }

            // The first card gets 24dp start margin and the last gets 24dp end margin; all other
            // sides get 8dp. A single-item list gets 24dp on both sides.
            val params = itemView.layoutParams as? ViewGroup.MarginLayoutParams
            params?.run {
                marginStart = if (adapterPosition == 0) UNIT_MAX_HORIZONTAL_MARGIN
                else UNIT_MIN_HORIZONTAL_MARGIN
            }
            params?.run {
                marginEnd = if (adapterPosition + 1 == filteredList.size) UNIT_MAX_HORIZONTAL_MARGIN
                else UNIT_MIN_HORIZONTAL_MARGIN
            }
            itemView.layoutParams = params

            itemView.setOnClickListener {
                onUnitClicked(unit)
            }
        }
    }

    companion object {
        private val UNIT_MIN_HORIZONTAL_MARGIN = convertDpToPixelInt(8)
        private val UNIT_MAX_HORIZONTAL_MARGIN = convertDpToPixelInt(24)
    }

    inner class SearchFilter : Filter() {

        /** Invoked in a worker thread to filter the data according to the constraint. */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty query yields all units.
            if (constraint.isNullOrEmpty()) {
                results.values = units
                results.count = units.size
            } else {
                val filteredList = units.filter {
                    val unitName = it.name?.lowercase() ?: ""
                    val unitAddress = it.address?.lowercase() ?: ""
                    // Matching is a case-insensitive substring test on name or address, with null
                    // fields treated as empty, so "DUB" matches an address containing "Dubai".
                    val searchTerm = constraint.toString().lowercase()

                    unitName.contains(searchTerm) || unitAddress.contains(searchTerm)
                }
                results.values = filteredList
                results.count = filteredList.size
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            filteredList = ArrayList(results?.values as? List<UnitModel> ?: emptyList())
            notifyDataSetChanged()
        }

    }
}
