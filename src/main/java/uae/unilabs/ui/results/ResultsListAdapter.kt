/*
 * Shows exam results in a RecyclerView, followed by one footer row that serves as a paging loading
 * indicator. Each result row is bound to an ExamResultView, and a click passes that result to the
 * callback given at construction. The footer always sits at the last position, so the item count
 * is the number of results plus one. Calling showLoading with a changed flag rebinds the footer,
 * which then animates its height between zero and 48 dp. When the hide animation finishes,
 * canLoadMore is reset to true. updateExamName swaps in a changed result matched by id.
 */
package uae.unilabs.ui.results

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uae.unilabs.R
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.utils.RecyclerViewLoadingInterface
import uae.unilabs.utils.extension.convertDpToPixelInt
import uae.unilabs.utils.extension.inflateLayoutOnParent
import uae.unilabs.views.ExamResultView

class ResultsListAdapter internal constructor(private var results: MutableList<ExamResultModel>,
                                              private val onExamResultClicked: (ExamResultModel) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewLoadingInterface {

    companion object {
        private const val ITEM_TYPE_CONTENT = 0
        private const val ITEM_TYPE_FOOTER = 1

        private const val LOADING_ANIMATION_DURATION = 500L
        /**
         * Converted to pixels once, when the companion object is initialised, and used as the
         * footer's full height.
         */
        private val FOOTER_ANIMATION_HEIGHT = convertDpToPixelInt(48)
    }

    override fun getBottomItemOffset(): Int = 1
    /**
     * The extra row is the footer, so an empty list still has a count of 1, with the footer at
     * position 0.
     */
    override fun getItemCount(): Int = results.size + 1

    /**
     * showAnimation holds the footer state last requested. startAnimation stays false until the
     * first showLoading call, so footer binds before that call leave the row's height unanimated.
     */
    private var showAnimation = false
    private var startAnimation = false
    private var footerAnimation: ValueAnimator? = null

    internal var canLoadMore = true // By default user can load more content

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            itemCount - 1 -> ITEM_TYPE_FOOTER
            else -> ITEM_TYPE_CONTENT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == ITEM_TYPE_FOOTER -> LoadingAnimationViewHolder(parent.inflateLayoutOnParent(R.layout.item_exams_list_loading))
            else -> ExamResultViewHolder(parent.inflateLayoutOnParent(R.layout.item_exam_results_list))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ExamResultViewHolder) {
            holder.bind(results[position])
        }
        if (holder is LoadingAnimationViewHolder) {
            holder.bind()
        }
    }

    override fun canLoadMoreItems(): Boolean = canLoadMore

    /**
     * Precondition: results must not be empty, because last() throws NoSuchElementException on an
     * empty list.
     */
    override fun getLastItemId(): String = results.last().id.toString()

    /**
     * Returns -1 when results is empty.
     */
    override fun getLastItemIndex(): Int = results.size - 1

    // create on the fly animation
    private fun configureAnimation(show: Boolean): ValueAnimator {
        val animator = when {
            show -> ValueAnimator.ofInt(0, FOOTER_ANIMATION_HEIGHT)
            else -> ValueAnimator.ofInt(FOOTER_ANIMATION_HEIGHT, 0)
        }

        animator.duration = LOADING_ANIMATION_DURATION
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only the hide animation re-enables loading; the show animation leaves
                // canLoadMore unchanged.
                if (!show) { canLoadMore = true }
            }
        })
        return animator
    }

    fun changeCanLoadState(canLoad: Boolean) {
        canLoadMore = canLoad
    }

    fun showLoading(show: Boolean) {
        startAnimation = true

        // A repeated call with the same flag does not rebind the footer, so the animation already
        // running is not started again.
        if (show != showAnimation) {
            showAnimation = show
            notifyItemChanged(itemCount - 1)
        }
    }

    fun updateExamName(examResult: ExamResultModel) {
        var examIndex = results.indexOfFirst { it.id == examResult.id }
        // Results whose id is not in the list are ignored.
        if (examIndex != -1) {
            results[examIndex] = examResult
            notifyItemChanged(examIndex)
        }
    }

    private inner class ExamResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(exam: ExamResultModel) {
            (itemView as ExamResultView).run {
                configureView(exam)
                setOnClickListener { onExamResultClicked(exam) }
            }
        }
    }

    private inner class LoadingAnimationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            if (startAnimation.not()) return

            val layoutParams = itemView.layoutParams
            // A new animator is built on every bind and stored in footerAnimation. It runs from 0
            // up to 48 dp or from 48 dp down to 0, depending on showAnimation.
            footerAnimation = configureAnimation(showAnimation)

            footerAnimation?.addUpdateListener {
                // Each frame writes the animated height back through the layout params so the row
                // resizes.
                layoutParams.height = it.animatedValue as Int
                itemView.layoutParams = layoutParams
            }
            footerAnimation?.start()
        }
    }
}
