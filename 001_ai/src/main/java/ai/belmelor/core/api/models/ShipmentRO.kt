package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A shipment as the API sends it; toShipment() maps it to the common model.
 */
@Serializable
data class ShipmentRO(
    val id: String = "",
    val title: String = "",
    val created_by_id: String = "",
    val created_at: String = "",
    val updated_at: String? = null,
    val archived: String? = null,
    val barcodes: Map<String, List<BarcodeItemRO>>? = null,
    val organization_id: String? = null,
    val status: String? = null,
    val description: String? = null,
    val metadata: JsonObject? = null
)
