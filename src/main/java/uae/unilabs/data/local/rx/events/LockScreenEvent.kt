/*
 * Carries whether the lock screen is showing, as one boolean flag.
 */
package uae.unilabs.data.local.rx.events

data class LockScreenEvent(val showingLockScreen: Boolean)
