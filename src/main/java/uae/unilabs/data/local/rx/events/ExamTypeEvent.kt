/*
 * Wraps a list of exam type models as one event value, compared by its list.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.ExamTypeModel

data class ExamTypeEvent(val types: List<ExamTypeModel>)
