/*
 * Asks a subclass to load more rows when a list laid out by a LinearLayoutManager nears its end.
 * On each scroll it reads counts and the bottom item's index from the loading interface, and calls
 * onLoadMore only while scrolling down and only while the interface allows loading.
 */
package uae.unilabs.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerViewLoadMoreListener(
    private val layoutManager: LinearLayoutManager,
    private val loadingInterface: RecyclerViewLoadingInterface?,
    private val itemsThreshold: Int = DEFAULT_ITEMS_THRESHOLD
) : RecyclerView.OnScrollListener() {

    private var isScrollingUp: Boolean = false
    private var lastItemId: String = ""

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        loadingInterface ?: return

        // A dy of zero counts as up, so a scroll callback with no movement never triggers loading.
        isScrollingUp = dy <= 0

        val visibleItemCount = recyclerView.childCount
        val bottomItemId = loadingInterface.getLastItemId().orEmpty()
        val bottomItemIndex = loadingInterface.getLastItemIndex()
        val totalItemCount = loadingInterface.getItemCount()
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        val bottomItemVisible =
                (layoutManager.findLastCompletelyVisibleItemPosition() - loadingInterface.getBottomItemOffset()) == bottomItemIndex
        if (lastItemId != bottomItemId) {
            lastItemId = bottomItemId
        }

        // Loads when the last completely visible position minus the offset equals the bottom item
        // index, or by count: with 20 items, 5 visible, the first at 14 and a threshold of 1, 15 ≤
        // 15, so it loads.
        if (!isScrollingUp
                && loadingInterface.canLoadMoreItems()
                && (bottomItemVisible || totalItemCount - visibleItemCount <= firstVisibleItemPosition + itemsThreshold)) {
            onLoadMore()
        }
    }

    abstract fun onLoadMore()

    companion object {
        private const val DEFAULT_ITEMS_THRESHOLD = 1
    }
}
