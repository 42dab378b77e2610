/*
 * Wraps one Constants.StepAction value in a value-compared data event.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.utils.Constants

data class StepActionEvent(val step: Constants.StepAction)
