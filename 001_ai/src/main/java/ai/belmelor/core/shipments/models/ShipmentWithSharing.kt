package ai.belmelor.core.shipments.models

/**
 * The user's own shipments together with the shipments shared with the user.
 */
data class ShipmentWithSharing(
    val shipments: List<Shipment>? = null,
    val shared_with_user_shipments: List<Shipment>? = null
)
