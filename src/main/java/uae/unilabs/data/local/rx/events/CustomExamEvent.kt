/*
 * Holds one exam result model; data class equality compares that model.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.ExamResultModel

data class CustomExamEvent(val examResult: ExamResultModel)
