/*
 * Serializable shipment-update request holding barcode item lists grouped by string key, plus the
 * updater id, both named in snake_case in JSON.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateShipmentBarcodesRequest(
    @SerialName("updated_by_id") override val updatedById: String,
    @SerialName("barcodes") val barcodesDto: Map<String, List<BarcodeItemRO>>
) : UpdateShipmentRequest()
