/*
 * Serializable response whose job_id and message JSON fields are copied unchanged into a
 * DocumentUploadJob by toPickTicketUploadJob.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.documents.models.DocumentUploadJob
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PickTicketUploadRO(
    @SerialName(value = "job_id") val jobId: String,
    @SerialName(value = "message") val message: String,
) {
    fun toPickTicketUploadJob(): DocumentUploadJob {
        return DocumentUploadJob(jobId, message)
    }
}
