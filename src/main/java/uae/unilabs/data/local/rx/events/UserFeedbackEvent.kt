/*
 * Defines an event that carries no data, so its type alone is the signal.
 */
package uae.unilabs.data.local.rx.events

/**
 * As a plain class, its instances compare by identity, not by value.
 */
class UserFeedbackEvent
