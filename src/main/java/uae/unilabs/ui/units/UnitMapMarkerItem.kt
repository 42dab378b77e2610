/*
 * Cluster item that places one unit on the map at its coordinates, with an empty title and
 * snippet. id tells which unit a marker belongs to.
 */
package uae.unilabs.ui.units

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

data class UnitMapMarkerItem(
    val id: Int,
    val latitude: Double,
    val longitude: Double
) : ClusterItem {

    override fun getPosition(): LatLng = LatLng(latitude, longitude)

    override fun getTitle(): String = ""

    override fun getSnippet(): String = ""
}
