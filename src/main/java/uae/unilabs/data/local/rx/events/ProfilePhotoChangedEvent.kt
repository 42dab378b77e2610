/*
 * Plain class with no fields, so it carries no data and instances compare by identity.
 */
package uae.unilabs.data.local.rx.events

class ProfilePhotoChangedEvent
