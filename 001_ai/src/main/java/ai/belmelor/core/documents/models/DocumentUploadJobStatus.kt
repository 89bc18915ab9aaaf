package ai.belmelor.core.documents.models

import ai.belmelor.core.shipments.models.ParsedDocument

/**
 * Document upload job status response with success/error details.
 */
data class DocumentUploadJobStatus(
    val jobType: String,
    val organizationId: String? = null,
    val createdById: String? = null,
    val inputParams: Map<String, Any?> = emptyMap(),
    val metadata: Map<String, Any?>? = null,
    val id: String,
    val status: String,
    val progressPercent: Int = 0,
    val progressCurrent: Int = 0,
    val progressTotal: Int = 0,
    val progressMessage: String? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val updatedAt: String? = null,
    val resultData: PickTicketData? = null,
    val errorDetails: Map<String, Any?>? = null
) {
    /** Convenience: true when the job has neither completed nor failed. */
    val isProcessing: Boolean get() = !isCompleted && !isFailed

    /** Convenience: true when status == "completed". */
    val isCompleted: Boolean get() = status.equals("completed", ignoreCase = true)

    /** Convenience: true when status == "failed" or "error". */
    val isFailed: Boolean get() = status.equals("failed", ignoreCase = true)
            || status.equals("error", ignoreCase = true)

    /**
     * Convert to ParsedDocument (domain model) for shipments module.
     * Maps the job result data to document-specific fields.
     */
    fun toParsedDocument(
        shipmentId: String,
        scanId: String
    ): ParsedDocument {
        // The job id becomes the document id. This does not check status, so a job still
        // processing or failed, whose resultData is null, yields a ParsedDocument with every
        // extracted field null rather than throwing. Callers should check isCompleted first if
        // they need populated fields. The destination is converted only when present and otherwise
        // stays null.
        return ParsedDocument(
            jobId = id,
            shipmentId = shipmentId,
            shipmentScanId = scanId,
            bolNumber = resultData?.bolNumber,
            proNumber = resultData?.proNumber,
            carrierName = resultData?.carrierName,
            destination = resultData?.destination?.toParsedDocumentDestination(),
            totalWeight = resultData?.totalWeight,
            totalHandlingPieces = resultData?.totalHandlingPieces
        )
    }
}
