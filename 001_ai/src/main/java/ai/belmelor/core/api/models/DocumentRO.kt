/*
 * Decodes a shipment document from JSON and converts it into the domain Document model. Snake_case
 * JSON keys map to camelCase fields through SerialName, and every optional field has a default
 * (null, or an empty list for image paths), so payloads that omit those keys still decode.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.documents.models.Document
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Wire payload for a shipment document.
 */
@Serializable
data class DocumentRO(
    val id: String,
    @SerialName("shipment_id")
    val shipmentId: String,
    @SerialName("document_type")
    val documentType: String,
    val title: String? = null,
    @SerialName("scan_id")
    val scanId: String? = null,
    @SerialName("job_id")
    val jobId: String? = null,
    @SerialName("images_paths")
    val imagesPaths: List<String> = emptyList(),
    val data: JsonObject? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null,
    @SerialName("created_by_id")
    val createdById: String? = null,
) {
    /**
     * Copies each field across unchanged except data, which goes through jsonObjectToMap. A null
     * data stays null rather than becoming an empty map.
     */
    fun toDocument(): Document =
        Document(
            id = id,
            shipmentId = shipmentId,
            documentType = documentType,
            title = title,
            scanId = scanId,
            jobId = jobId,
            imagesPaths = imagesPaths,
            data = data?.let { jsonObjectToMap(it) },
            createdAt = createdAt,
            updatedAt = updatedAt,
            createdById = createdById,
        )
}
