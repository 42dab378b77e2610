/*
 * Outermost settings wrapper; its nullable data holds the "update" content.
 */
package uae.unilabs.data.model.remote

data class RemoteSettingsInfoModel(
    val data: RemoteSettingsContentModel?,
)
