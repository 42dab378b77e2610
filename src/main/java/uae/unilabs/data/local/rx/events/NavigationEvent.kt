/*
 * Carries one destination from Constants.Navigation; equal events share the destination.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.utils.Constants

data class NavigationEvent(val destination: Constants.Navigation)
