/*
 * Feeds a RecyclerView from a list of header and exam rows, always followed by one extra footer
 * row that shows a loading indicator. The row type decides which of three view holders is created
 * and bound. Calling showLoading sets the footer's target state and rebinds it, and the footer
 * holder then animates its height between zero and 48dp. canLoadMore, exposed through
 * RecyclerViewLoadingInterface, is set by changeCanLoadState and set back to true when a hide
 * animation ends.
 */
package uae.unilabs.ui.exams

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uae.unilabs.R
import uae.unilabs.data.model.ExamBody
import uae.unilabs.utils.RecyclerViewLoadingInterface
import uae.unilabs.utils.extension.convertDpToPixelInt
import uae.unilabs.utils.extension.inflateLayoutOnParent
import uae.unilabs.views.ExamView

class ExamsListAdapter(
    private var items: List<RecyclerViewItem>,
    private val onExamClicked: (ExamBody) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewLoadingInterface {

    companion object {
        private const val ITEM_TYPE_CONTENT = 1
        private const val ITEM_TYPE_FOOTER = 2
        private const val ITEM_TYPE_HEADER = 0

        private const val LOADING_ANIMATION_DURATION = 500L

        /**
         * Converted from dp to pixels once, when the companion object is initialized, and used as
         * the open end of both footer height animations.
         */
        private val FOOTER_ANIMATION_HEIGHT = convertDpToPixelInt(48)
    }

    /**
     * Holds the most recently built footer animator; each footer bind after loading has been
     * requested replaces it.
     */
    private var footerAnimation: ValueAnimator? = null

    /**
     * Target state of the footer: true animates it open, false animates it closed.
     */
    private var showAnimation: Boolean = false
    /**
     * Stays false until the first showLoading call, so before that the footer binds with its
     * layout's own height and no animation.
     */
    private var startAnimation: Boolean = false

    internal var canLoadMore = true

    /**
     * With an empty list the adapter still reports one row, the footer.
     */
    override fun getItemCount() = items.size + 1 // 1 for footerView

    override fun getItemViewType(position: Int): Int {
        return when {
            // The footer test must come first, because the footer position equals items.size and
            // indexing items there would be out of range.
            position == itemCount - 1 -> ITEM_TYPE_FOOTER
            items[position].isContentItem() -> ITEM_TYPE_CONTENT
            // Rows that are neither content nor header fall to the base value 0, which equals
            // ITEM_TYPE_HEADER, so they are created and bound as headers.
            items[position].isHeader() -> ITEM_TYPE_HEADER
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_HEADER -> {
                val view = parent.inflateLayoutOnParent(R.layout.header_exams_list_category)
                return ExamTypeHeaderViewHolder(view)
            }
            ITEM_TYPE_FOOTER -> {
                val view = parent.inflateLayoutOnParent(R.layout.item_exams_list_loading)
                return LoadingAnimationViewHolder(view)
            }
            else -> { // including ITEM_TYPE_CONTENT
                val view = parent.inflateLayoutOnParent(R.layout.item_exams_list)
                return ExamViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ExamViewHolder) {
            // Content rows must carry an ExamBody, or this cast throws.
            holder.bind(items[position].content as ExamBody)
        }
        if (holder is ExamTypeHeaderViewHolder) {
            // Header rows display whatever their content's toString() returns.
            holder.bind(items[position].content.toString())
        }
        if (holder is LoadingAnimationViewHolder) {
            holder.bind()
        }
    }

    override fun canLoadMoreItems(): Boolean = canLoadMore

    /**
     * Reads the id from the last data row, so that row must hold an ExamBody; on an empty list
     * last() throws.
     */
    override fun getLastItemId() = (items.last().content as ExamBody).id.toString()

    /**
     * Index of the last data row with the footer excluded; -1 when the list is empty.
     */
    override fun getLastItemIndex() = items.size - 1

    /**
     * Matches the single footer row that getItemCount adds after the data rows.
     */
    override fun getBottomItemOffset() = 1

    /**
     * Builds an animator over the footer height without starting it: 0 to 48dp when showing, 48dp
     * to 0 when hiding, over 500 ms.
     */
    private fun configureAnimation(show: Boolean) =
        (if (show) {
            ValueAnimator.ofInt(0, FOOTER_ANIMATION_HEIGHT)
        } else {
            ValueAnimator.ofInt(FOOTER_ANIMATION_HEIGHT, 0)
        }).apply {
            this.duration = ExamsListAdapter.LOADING_ANIMATION_DURATION
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Only a finished hide re-enables loading more; a finished show leaves
                    // canLoadMore as it is.
                    if (!show) {
                        canLoadMore = true
                    }
                }
            })
        }

    fun changeCanLoadState(canLoad: Boolean) {
        canLoadMore = canLoad
    }

    /**
     * Always arms the footer animation, but rebinds the footer only when the requested state
     * differs, so repeated showLoading(true) calls start no new animation.
     */
    fun showLoading(show: Boolean) {
        startAnimation = true
        if (show != showAnimation) {
            showAnimation = show
            notifyItemChanged(itemCount - 1)
        }
    }

    /**
     * viewHolders:
     */

    private inner class LoadingAnimationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            if (!startAnimation) {
                return
            }

            val layoutParams = itemView.layoutParams

            // showAnimation is read at bind time, so the direction follows the latest showLoading
            // call made before the rebind.
            footerAnimation = configureAnimation(showAnimation)
            footerAnimation?.apply {
                addUpdateListener {
                    // Each frame writes the animated height into the row's layout params and
                    // assigns them back, which makes the row lay out again at the new height.
                    layoutParams.height = it.animatedValue as Int
                    itemView.layoutParams = layoutParams
                }
            }?.start()
        }
    }

    private inner class ExamViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(exam: ExamBody) {
            (itemView as ExamView).apply {
                configureView(exam)
                setOnClickListener {
                    // Taps on exams that are not scheduled are ignored; only scheduled ones reach
                    // onExamClicked.
                    if (exam.isExamScheduled) {
                        this@ExamsListAdapter.onExamClicked(exam)
                    }
                }
            }
        }
    }

    private inner class ExamTypeHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val examStatus = itemView.findViewById<TextView>(R.id.item_exams_list_header_text_exam_status)
        fun bind(status: String) {
            examStatus.text = status
        }
    }
}
