/*
 * Wraps a possibly null remote settings model in a value-compared data event.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.data.model.remote.RemoteSettingsInfoModel

data class SettingsEvent(val settings: RemoteSettingsInfoModel?)
