/*
 * Defines the JSON payload for attaching a document to a shipment, with snake_case wire keys.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only shipmentId and documentType must be supplied; the other fields default to null, an empty
 * list or an empty JsonObject.
 */
@Serializable
data class DocumentInputRequest(
    @SerialName("shipment_id") val shipmentId: String,
    @SerialName("scan_id") val scanId: String? = null,
    @SerialName("job_id") val jobId: String? = null,
    @SerialName("title") val title: String? = null,
    @SerialName("document_type") val documentType: String,
    @SerialName("images_paths") val imagesPaths: List<String> = emptyList(),
    @SerialName("data") val data: JsonObject = JsonObject(emptyMap())
)
