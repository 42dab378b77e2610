/*
 * Supplies the list state that RecyclerViewLoadMoreListener reads on each scroll to decide whether
 * to load.
 */
package uae.unilabs.utils

interface RecyclerViewLoadingInterface {

    fun canLoadMoreItems(): Boolean
    fun getLastItemId(): String?
    fun getLastItemIndex(): Int
    fun getItemCount(): Int
    fun getBottomItemOffset(): Int
}
