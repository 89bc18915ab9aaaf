/*
 * Holds the body of a request to create a shipment scan; each property is tied to a snake_case key
 * by SerialName, so Kotlin names can change without changing the serialized keys.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so callers pass every argument; measurements, coordinates, notes,
 * status, type and creation time may be null, while the ids and title may not.
 */
@Serializable
data class CreateShipmentScanRequest(
    @SerialName("organization_id") val organizationId: String,
    @SerialName("shipment_id") val shipmentId: String,
    @SerialName("title") val title: String,
    @SerialName("width") val width: Float?,
    @SerialName("height") val height: Float?,
    @SerialName("depth") val depth: Float?,
    @SerialName("weight") val weight: Float?,
    @SerialName("freight_class") val freightClass: String?,
    @SerialName("latitude") val latitude: Float?,
    @SerialName("longitude") val longitude: Float?,
    @SerialName("notes") val notes: String?,
    @SerialName("user_notes") val userNotes: String?,
    @SerialName("status") val status: String?,
    @SerialName("scan_type") val scanType: String?,
    @SerialName("created_at") val createdAt: String?,
    @SerialName("created_by_id") val createdById: String,
    @SerialName("updated_by_id") val updatedById: String,
)
