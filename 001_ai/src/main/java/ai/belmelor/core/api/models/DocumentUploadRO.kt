/*
 * Maps a snake_case upload response to a DocumentUploadJob with the same job id and message.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.documents.models.DocumentUploadJob
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both keys are required, so a missing one fails decoding.
 */
@Serializable
data class DocumentUploadRO(
    @SerialName("job_id") val jobId: String,
    @SerialName("message") val message: String
) {
    /**
     * Convert this RO to a [DocumentUploadJob] DTO.
     */
    fun toDocumentUploadJob(): DocumentUploadJob = DocumentUploadJob(
        jobId = jobId,
        message = message
    )
}
