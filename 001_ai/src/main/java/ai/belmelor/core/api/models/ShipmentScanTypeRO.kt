/*
 * Names the kinds of shipment scan, and ties each one to its wire string.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShipmentScanTypeRO(val value: String) {
    @SerialName("object") OBJECT("object"),
    @SerialName("pick_ticket") PICK_TICKET("pick_ticket"),
    @SerialName("bill_of_lading") BILL_OF_LADING("bill_of_lading"),
    @SerialName("document") DOCUMENT("document"),

    UNKNOWN("")
}
