/*
 * Lists dialog items in a RecyclerView and filters them with a case-insensitive search on the item
 * name. Rows come from filteredList, which starts as items. SearchFilter computes the matching
 * subset in performFiltering and installs it in publishResults. The item whose id equals
 * selectedId is coloured with the caller's colour resource, the others with the regular text
 * colour, and a tap hands the item to onItemSelected.
 */
package uae.unilabs.views.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uae.unilabs.R
import uae.unilabs.data.model.DialogItem
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.utils.extension.inflateLayoutOnParent

class DialogItemsListAdapter(
    private val items: List<DialogItem>,
    private val selectedId: String,
    private val selectedColorText: Int,
    private val onItemSelected: (DialogItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Created on the first getFilter call and reused after that.
     */
    private var itemsFilter: SearchFilter? = null
    /**
     * Holds the full list until a filter result arrives.
     */
    private var filteredList: List<DialogItem> = items

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        ItemViewHolder(parent.inflateLayoutOnParent(R.layout.item_dialog_list))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ItemViewHolder) return
        // Position refers to filteredList, which after a search may be shorter than items.
        holder.bind(filteredList[position])
    }

    override fun getItemCount(): Int = filteredList.size

    override fun getFilter(): Filter {
        if (itemsFilter == null) {
            itemsFilter = SearchFilter()
        }
        return itemsFilter!!
    }

    /**
     * Returns the visible subset, so positions line up with entries after filtering.
     */
    fun getCurrentItemsList(): List<DialogItem> = filteredList

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val itemName: TextView = itemView.findViewById(R.id.itemName)

        fun bind(item: DialogItem) {
            itemName.text = item.name
            // selectedColorText is resolved as a colour resource id, the same way as
            // R.color.regularText, and is reapplied on every bind for recycled views.
            itemName.setTextColor(
                itemView.context.getColorWithId(
                    if (item.id == selectedId) selectedColorText else R.color.regularText
                )
            )
            itemView.setOnClickListener { onItemSelected(item) }
        }
    }

    inner class SearchFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()

            // A null or empty query brings back every item.
            if (constraint.isNullOrEmpty()) {
                results.values = items
                results.count = items.size
            } else {
                val filtered = items.filter {
                    // Both sides are lowercased, so "Ab" matches "lab test"; a null name gives
                    // null, which is not true, so that item is dropped.
                    it.name?.lowercase()?.contains(constraint.toString().lowercase()) == true
                }
                results.values = filtered
                results.count = filtered.size
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // A result that is not a list yields an empty list.
            filteredList = when (val values = results?.values) {
                is List<*> -> values as List<DialogItem>
                else -> emptyList()
            }

            // Redraws everything, since the filtered list may change at any position.
            notifyDataSetChanged()
        }
    }
}
