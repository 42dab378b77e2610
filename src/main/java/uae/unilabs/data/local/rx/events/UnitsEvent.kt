/*
 * Wraps a list of UnitModel values in a value-compared data event.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.UnitModel

data class UnitsEvent(val units: List<UnitModel>)
