/*
 * Holds manually entered width, height and depth for a shipment scan, plus the updater's id,
 * serialized under snake_case JSON keys.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateShipmentScanManualDimensionsRequest(
  @SerialName("updated_by_id") override val updatedById: String,
  @SerialName("manual_width") val manualWidth: Float,
  @SerialName("manual_height") val manualHeight: Float,
  @SerialName("manual_depth") val manualDepth: Float,
) : UpdateShipmentScanBaseRequest()
