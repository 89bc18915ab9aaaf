package ai.belmelor.core.documents.models

/**
 * Represents a document.
 * @property id The optional ID of the document.
 * @property shipmentId The ID of the shipment associated with the document.
 * @property documentType The type of document.
 * @property title The optional title of the document.
 * @property scanId The optional ID of the scan.
 * @property jobId The optional ID of the job associated with the document.
 * @property imagesPaths The list of image paths associated with the document.
 * @property data The optional data associated with the document.
 * @property createdAt The optional creation timestamp of the document.
 * @property updatedAt The optional last update timestamp of the document.
 * @property createdById The optional ID of the creator of the document.
 */

data class Document(
    val id: String? = null,
    val shipmentId: String,
    val documentType: String,
    val title: String? = null,
    val scanId: String? = null,
    val jobId: String? = null,
    val imagesPaths: List<String> = emptyList(),
    val data: Map<String, Any>? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val createdById: String? = null
)
