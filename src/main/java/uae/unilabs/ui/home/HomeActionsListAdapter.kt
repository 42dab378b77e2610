/*
 * Shows a fixed list of home actions as cards in a RecyclerView and reports taps to the caller by
 * position. Each card shows the model's title and icon, with one background on the inner container
 * and another on the card itself. Binding also sets margins, so the first card gets a wider start
 * margin and the last card a wider end margin. A tap plays a short scale animation before the
 * callback runs.
 */
package uae.unilabs.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uae.unilabs.R
import uae.unilabs.data.model.HomeActionModel
import uae.unilabs.utils.extension.convertDpToPixelInt
import uae.unilabs.utils.extension.inflateLayoutOnParent
import uae.unilabs.utils.extension.onClickAnimation

class HomeActionsListAdapter(
    private val homeActions: List<HomeActionModel>,
    private val onHomeActionClicked: (homeActionPosition: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = homeActions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        HomeActionViewHolder(parent.inflateLayoutOnParent(R.layout.item_home_actions_list))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The check guards the cast; onCreateViewHolder only creates HomeActionViewHolder.
        if (holder is HomeActionViewHolder) {
            holder.bind(homeActions[position])
        }
    }

    /**
     * Inner so bind can read homeActions.size to tell whether this card is the last one.
     */
    inner class HomeActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val action: TextView = itemView.findViewById(R.id.action)
        private val innerContainer: FrameLayout = itemView.findViewById(R.id.innerContainer)

        fun bind(homeAction: HomeActionModel) {
            action.text = homeAction.title
            icon.setImageResource(homeAction.iconResource)
            innerContainer.setBackgroundResource(homeAction.backgroundRoundResource)
            itemView.apply {
                setBackgroundResource(homeAction.backgroundShadowBluredResource)
                val params = layoutParams as? ViewGroup.MarginLayoutParams
                // Example with three items: position 0 gets start 22dp and end 6dp, position 1
                // gets start 0 and end 6dp, and position 2 gets start 0 and end 22dp. A single
                // item gets 22dp on both sides.
                params?.marginStart =
                    if (adapterPosition == 0) HOME_VIEW_MAX_MARGIN_START else 0
                params?.marginEnd =
                    if (adapterPosition + 1 == homeActions.size) HOME_VIEW_MAX_MARGIN_END else HOME_VIEW_MIN_MARGIN_END
                // Assigning layoutParams back makes the view request a layout, so the changed
                // margins take effect.
                layoutParams = params
                setOnClickListener {
                    onClickAnimation(HOME_VIEW_SCALE_VALUE, HOME_VIEW_SCALE_ANIMATION_DURATION) {
                        // adapterPosition is read when the animation finishes rather than at bind
                        // time, so it reflects the holder's current position.
                        onHomeActionClicked(adapterPosition)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The card scales to 95% over 10 ms on tap.
         */
        private const val HOME_VIEW_SCALE_ANIMATION_DURATION = 10L
        private const val HOME_VIEW_SCALE_VALUE = 0.95F
        /**
         * Converted from dp to pixels once, when the companion object initializes.
         */
        private val HOME_VIEW_MAX_MARGIN_START = convertDpToPixelInt(22)
        private val HOME_VIEW_MIN_MARGIN_END = convertDpToPixelInt(6)
        private val HOME_VIEW_MAX_MARGIN_END = convertDpToPixelInt(22)

    }
}
