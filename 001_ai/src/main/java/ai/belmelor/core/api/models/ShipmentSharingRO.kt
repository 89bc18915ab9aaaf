/*
 * Serializable record of one shipment share, with every top-level field defaulted to an empty
 * string or null so absent keys still decode; its nested display info maps onto the
 * ShipmentSharing domain type.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.shipments.models.ShipmentSharing
import kotlinx.serialization.Serializable

@Serializable
data class ShipmentSharingRO (
    val id: String = "",
    val created_by_id: String = "",
    val created_at: String = "",
    val shipment_id: String = "",
    val recipient_user_id: String = "",
    val expiration: String = "",
    val raw_email: String? = null,
    val recipient_display_info: DisplayInfoRO? = null,
    val creator_display_info: DisplayInfoRO? = null,
) {
    /**
     * Unlike the outer fields, both names here lack defaults, so decoding fails if either key is
     * absent.
     */
    @Serializable
    data class DisplayInfoRO (
        val full_name: String,
        val organization_name: String,
    ) {
        /**
         * Copies both names unchanged into the domain DisplayInfo.
         */
        fun toDisplayInfo () = ShipmentSharing.DisplayInfo (
            full_name = full_name,
            organization_name = organization_name,
        )
    }
}
