/*
 * Wraps one non-null exam body as an event value compared by it.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.ExamBody

data class SelectedExamEvent(val exam: ExamBody)
