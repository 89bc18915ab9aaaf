package ai.belmelor.core.documents

import ai.belmelor.core.documents.models.Document
import ai.belmelor.core.documents.models.DocumentInput
import ai.belmelor.core.documents.models.DocumentUploadJob
import ai.belmelor.core.documents.models.DocumentUploadJobStatus
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository contract for document-related operations.
 */
interface DocumentsRepository {

    /**
     * StateFlow skips emitting a map equal to the current one, so collectors see only changed
     * snapshots and always receive the latest value first.
     */
    val uploadStatuses: StateFlow<Map<String, DocumentUploadJobStatus>>

    /**
     * Creates a new entry for a document.
     *
     * @param documentInput The [DocumentInput] containing metadata required for entry creation.
     * @return [Result] containing the created [Document], or error.
     */
    suspend fun createDocumentEntry(
        documentInput: DocumentInput
    ): Result<Document>

    suspend fun uploadDocument(scanId: String, imageBytes: ByteArray): Result<DocumentUploadJob>

    suspend fun fetchDocumentUploadJobStatus(documentJobId: String): Result<DocumentUploadJobStatus>

    /**
     * Overrides cannot redeclare default values, so DEFAULT_POLLING_INTERVAL applies through every
     * implementation whenever callers omit the interval.
     */
    suspend fun pollJobTillProcessed(jobId: String, interval: Long = DEFAULT_POLLING_INTERVAL): Result<DocumentUploadJobStatus>

    companion object {
        const val DEFAULT_POLLING_INTERVAL = 1000L
    }
}
