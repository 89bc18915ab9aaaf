/*
 * Fields supplied to create a document entry; only shipmentId and documentType lack defaults.
 */
package ai.belmelor.core.documents.models

data class DocumentInput(
    val shipmentId: String,
    val documentType: String,
    val scanId: String? = null,
    val jobId: String? = null,
    val title: String? = null,
    val imagesPaths: List<String> = emptyList(),
    val data: Map<String, Any>? = null
)
