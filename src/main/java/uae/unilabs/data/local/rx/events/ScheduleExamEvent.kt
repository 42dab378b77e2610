/*
 * Pairs an exam body with a Constants.UnitType value; equality compares both fields.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.ExamBody
import uae.unilabs.utils.Constants

data class ScheduleExamEvent(val exam: ExamBody, val unitType: Constants.UnitType)
