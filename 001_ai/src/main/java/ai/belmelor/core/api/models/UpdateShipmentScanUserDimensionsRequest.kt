/*
 * Request body that sends a user-entered width, height, depth and center point for a shipment
 * scan, along with the updater's id, serialized under snake_case keys.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.scanning.pointclouds.Point3
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Point3 needs its own serializer, because user_center has no contextual or custom serializer
 * here.
 */
@Serializable
internal data class UpdateShipmentScanUserDimensionsRequest(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("user_width")
    val user_width: Float,
    @SerialName("user_height")
    val user_height: Float,
    @SerialName("user_depth")
    val user_depth: Float,
    @SerialName("user_center")
    val user_center: Point3
) : ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest()
