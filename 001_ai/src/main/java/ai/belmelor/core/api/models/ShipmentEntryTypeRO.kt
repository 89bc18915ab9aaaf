/*
 * Maps the kinds of shipment entry file to the strings used in serialized data.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShipmentEntryTypeRO(val value: String) {
    @SerialName("jpg")
    JPG("jpg"),

    @SerialName("ply")
    PLY("ply"),

    UNKNOWN("")
}
