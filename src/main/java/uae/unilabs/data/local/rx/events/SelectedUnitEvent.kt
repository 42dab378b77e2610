/*
 * Carries a unit model that may be null; equality compares the unit.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.UnitModel

data class SelectedUnitEvent(val unit: UnitModel?)
