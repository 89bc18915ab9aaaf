/*
 * Models one sharing of a shipment with a recipient user; strings default to empty and optional
 * details to null.
 */
package ai.belmelor.core.shipments.models

data class ShipmentSharing(
    val id: String = "",
    val created_by_id: String = "",
    val created_at: String = "",
    val shipment_id: String = "",
    val recipient_user_id: String = "",
    val expiration: String = "",
    val raw_email: String? = null,
    val creator_display_info: DisplayInfo? = null,
    val recipient_display_info: DisplayInfo? = null,
) {
    /**
     * Unlike the outer fields, both names here are required.
     */
    data class DisplayInfo(
        val full_name: String,
        val organization_name: String,
    )
}
