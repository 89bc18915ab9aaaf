/*
 * Serializable pair of nullable ShipmentRO lists, each defaulting to null when left unset.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentWithSharingRO(
    val shipments: List<ShipmentRO>? = null,
    val shared_with_user_shipments: List<ShipmentRO>? =null
)
