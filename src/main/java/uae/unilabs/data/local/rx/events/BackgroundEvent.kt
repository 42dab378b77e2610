/*
 * Carries one boolean flag, ignore; two instances are equal when the flags match.
 */
package uae.unilabs.data.local.rx.events

data class BackgroundEvent(val ignore: Boolean)
