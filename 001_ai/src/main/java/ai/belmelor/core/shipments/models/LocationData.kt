/*
 * A latitude and longitude pair stored as doubles, serializable with kotlinx.serialization.
 */
package ai.belmelor.core.shipments.models

import kotlinx.serialization.Serializable

@Serializable
data class LocationData(
    val latitude: Double,
    val longitude: Double,
)
