/*
 * Splits sharing records into received and sent lists, both empty by default.
 */
package ai.belmelor.core.shipments.models

data class ShipmentSharingLinks(
    val sharedWithMe: List<ShipmentSharing> = emptyList(),
    val sharedByMe: List<ShipmentSharing> = emptyList(),
)
