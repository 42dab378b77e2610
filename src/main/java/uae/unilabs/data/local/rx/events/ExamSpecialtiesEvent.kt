/*
 * Wraps a list of specialty models as one event value, compared by its list.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.SpecialtyModel

data class ExamSpecialtiesEvent(val specialties: List<SpecialtyModel>)
