/*
 * Shows specialty filter chips in wrapped rows below a reset text and reports taps through one
 * listener. setSpecialties sets the reset text's visibility and then, in a posted task, clears the
 * rows and rebuilds them. Each specialty, sorted by name, is inflated and measured by
 * createSpecialtyFilterView. It is then either appended to the current horizontal row or, when it
 * no longer fits the space left in this view's measured width, used to open a new row. Chips whose
 * id is among the selected ones are shown activated. A tap on a chip passes its SpecialtyModel to
 * the listener, the reset text passes null, and taps do nothing until setOnFiltersClickedListener
 * is called.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import uae.unilabs.R
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.utils.extension.convertDpToPixelInt
import uae.unilabs.utils.extension.getSpecialtyIcons

class UnitSpecialtiesContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each chip built as selected overwrites this, so after a rebuild the last selected specialty
     * in name order wins.
     */
    private var selectedSpecialty: SpecialtyModel? = null

    /**
     * Receives the tapped specialty, or null from the reset text; the default ignores both.
     */
    private var onFilterSelectedListener: (SpecialtyModel?) -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.view_unit_specialties_container, this, true)
        orientation = VERTICAL
        findViewById<TextView>(R.id.resetFilters).run {
            setOnClickListener { onFilterSelectedListener(null) }
        }
    }

    private fun createSpecialtyFilterView(
        specialty: SpecialtyModel,
        isSpecialtySelected: Boolean,
        specialtyIcons: List<SpecialtyModel>
    ): View {
        return LayoutInflater.from(context).inflate(
            R.layout.view_unit_specialties,
            this,
            false
        ).apply {
            findViewById<TextView>(R.id.specialtyName).run {
                text = specialty.name
            }
            findViewById<ImageView>(R.id.specialtyIcon).run {
                setImageResource(R.drawable.ic_covid)
            }
            // measure(0, 0) passes UNSPECIFIED specs, so the detached chip takes its content
            // width, which setSpecialties reads before any row is laid out.
            measure(0, 0)
            isActivated = isSpecialtySelected.also { selected ->
                if (selected) selectedSpecialty = specialty
            }
            setOnClickListener {
                onFilterSelectedListener(specialty)
            }
        }
    }

    /**
     * Single-selection form; the id is wrapped in a one-element list.
     */
    fun setSpecialties(
        specialties: List<SpecialtyModel>,
        selectedSpecialtyId: String,
        showResetFilters: Boolean
    ) = setSpecialties(specialties, listOf(selectedSpecialtyId), showResetFilters)

    fun setSpecialties(
        specialties: List<SpecialtyModel>,
        selectedSpecialtyIds: List<String>,
        showResetFilters: Boolean
    ) {
        val specialtyIcons = getSpecialtyIcons(context)
        findViewById<TextView>(R.id.resetFilters).run {
            visibility = if (showResetFilters) VISIBLE else GONE
        }

        // Lays the specialties out in rows, starting a new row when the next one no longer fits;
        // the rows of an earlier call are removed first
        post {
            // Running in post lets this view be laid out first, since its measuredWidth is the
            // full row width used below.
            findViewById<LinearLayout>(R.id.specialtiesContainer).removeAllViews()
            var remainingWidth = measuredWidth
            var specialtiesParentContainer = LinearLayout(context).apply {
                layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
                orientation = HORIZONTAL
            }

            specialties
                .sortedBy { it.name }
                .forEachIndexed { index, unitSpecialty ->
                    val specialtyView = createSpecialtyFilterView(
                        specialty = unitSpecialty,
                        isSpecialtySelected = unitSpecialty.id in selectedSpecialtyIds,
                        specialtyIcons = specialtyIcons
                    )
                    val specialtyRequiredWidth = specialtyView.measuredWidth

                    // remainingWidth is the space left in the current row; a specialty wider than that
                    // closes the row and opens a new one.
                    val shouldStartNewLine = specialtyRequiredWidth > remainingWidth
                    // A chip that fits only without the gap gets no end margin. Example with a
                    // width of 1000 and a margin of 36: chips of 400 and 500 share the first row
                    // and each gets a margin because 436 and 536 fit, leaving 1000 - 436 - 536 =
                    // 28. A chip of 200 then exceeds 28 and opens a second row with 1000 - 200 -
                    // 36 = 764 left.
                    val shouldAddRightMargin = specialtyRequiredWidth + SPECIALTIES_MARGIN <= remainingWidth

                    if (shouldStartNewLine) {
                        // The row so far is closed; on the first item it is still empty and left
                        // out.
                        if (index > 0) {
                            findViewById<LinearLayout>(R.id.specialtiesContainer).addView(specialtiesParentContainer)
                        }

                        specialtiesParentContainer = LinearLayout(context).apply {
                            layoutParams = LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT
                            ).apply {
                                topMargin = SPECIALTIES_MARGIN
                            }
                            orientation = HORIZONTAL
                            addView(
                                specialtyView.apply {
                                    layoutParams = (layoutParams as? MarginLayoutParams)?.apply {
                                        marginEnd = SPECIALTIES_MARGIN
                                    }
                                }
                            )
                        }
                        // The chip that opens a row always gets the end margin, and the remaining
                        // width is counted again from the full width.
                        remainingWidth = measuredWidth - specialtyRequiredWidth - SPECIALTIES_MARGIN
                    } else {
                        specialtiesParentContainer.addView(specialtyView)
                        remainingWidth -= specialtyRequiredWidth
                        if (shouldAddRightMargin) {
                            specialtyView.layoutParams =
                                (specialtyView.layoutParams as? MarginLayoutParams)?.apply {
                                    marginEnd = SPECIALTIES_MARGIN
                                }
                            remainingWidth -= SPECIALTIES_MARGIN
                        }
                    }

                    // The open row is attached only here, after the last chip, so an empty list
                    // leaves the container cleared with no rows.
                    if (index + 1 == specialties.size) {
                        findViewById<LinearLayout>(R.id.specialtiesContainer).addView(
                            specialtiesParentContainer
                        )
                    }
                }
        }
    }

    /**
     * Replaces any earlier listener, so only the latest one gets taps.
     */
    fun setOnFiltersClickedListener(listener: (SpecialtyModel?) -> Unit) {
        this.onFilterSelectedListener = listener
    }

    companion object {
        /**
         * 12 dp in pixels, used as the gap after chips and above each row opened when a chip does
         * not fit.
         */
        private val SPECIALTIES_MARGIN = convertDpToPixelInt(value = 12)

        /**
         * A container as wide as its parent, which the row fitting in setSpecialties measures.
         */
        fun getView(context: Context) = UnitSpecialtiesContainerView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
    }
}
