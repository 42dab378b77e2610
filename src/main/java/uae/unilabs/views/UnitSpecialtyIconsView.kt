/*
 * Draws specialty badges as a row of round views stacked in one FrameLayout, each shifted along by
 * its start margin so that neighbours overlap. setSpecialties removes the badges of an earlier
 * call and adds at most four, each a tinted icon on a round background. When there are more ids
 * than that, the furthest slot shows a count instead of an icon. Later children draw over earlier
 * ones, so the badge at the start, which is added last, is on top.
 */
package uae.unilabs.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.setPadding
import kotlin.math.min
import uae.unilabs.R
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.utils.extension.convertDpToPixelInt
import uae.unilabs.utils.extension.getColorWithId

class UnitSpecialtyIconsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun setSpecialties(
        specialtyIds: List<String>,
        specialtyIcons: List<SpecialtyModel>
    ) {
        removeAllViews()
        val specialtyColor = getColorWithId(
            context = context,
            colorRes = R.color.orange
        )
        val totalSpecialties = specialtyIds.size
        val showingSpecialties = min(totalSpecialties, UNIT_SPECIALTIES_MAX_SIZE)
        // Ids are walked from the end, so index 0 takes the last id and gets the largest start
        // margin.
        val reversedUnitSpecialtiesIds = specialtyIds.reversed()
        repeat(showingSpecialties) { index ->
            reversedUnitSpecialtiesIds[index].run {
                val specialtyLayoutParams = MarginLayoutParams(
                    SPECIALTY_IMAGE_SIZE,
                    SPECIALTY_IMAGE_SIZE
                ).apply {
                    // Each step moves a badge by 90% of its size, so neighbours overlap by 10%.
                    // With four badges the margins are 2.7, 1.8, 0.9 and 0 times the size, and the
                    // last badge added sits at the start.
                    marginStart =
                        ((showingSpecialties - 1 - index) * (SPECIALTY_IMAGE_SIZE * SPECIALTY_OVERLAP_PERCENTAGE)).toInt()
                }
                // With more than four ids, the first slot, which is drawn underneath the others,
                // becomes a counter. Six ids give 6 - 4 + 1 = 3, the number of ids that have no
                // icon of their own.
                if (index == 0 && totalSpecialties > UNIT_SPECIALTIES_MAX_SIZE) {
                    TextView(context).apply {
                        layoutParams = specialtyLayoutParams
                        text = context.getString(
                            R.string.map_unit_remaining_specialties,
                            specialtyIds.size - showingSpecialties + 1
                        )
                        setTextColor(getColorWithId(
                            context = context,
                            colorRes = R.color.orange
                        ))
                        typeface = Typeface.create(
                            ResourcesCompat.getFont(context, R.font.roboto_bold),
                            Typeface.NORMAL
                        )
                        gravity = Gravity.CENTER
                        setBackgroundResource(R.drawable.background_round_light_orange_light_gray_border_64dp)
                        this@UnitSpecialtyIconsView.addView(this)
                    }
                } else {
                    AppCompatImageView(context).apply {
                        layoutParams = specialtyLayoutParams
                        setPadding(SPECIALTY_IMAGE_PADDING)
                        // SRC_ATOP tints the drawn icon in the orange read above.
                        setColorFilter(specialtyColor, PorterDuff.Mode.SRC_ATOP)
                        setImageResource(R.drawable.ic_covid)
                        setBackgroundResource(R.drawable.background_round_light_orange_light_gray_border_64dp)
                        this@UnitSpecialtyIconsView.addView(this)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Number of badge slots, the counter included.
         */
        private const val UNIT_SPECIALTIES_MAX_SIZE = 4
        private const val SPECIALTY_OVERLAP_PERCENTAGE = .9f
        private val SPECIALTY_IMAGE_SIZE = convertDpToPixelInt(value = 35)
        private val SPECIALTY_IMAGE_PADDING = convertDpToPixelInt(value = 8)
    }
}
