/*
 * Models a job status response decoded with kotlinx.serialization from snake_case JSON keys.
 * job_type, id and status have no defaults, so decoding needs them, while absent progress fields
 * read as 0 and other optional fields as null or an empty input map. The status checks compare
 * ignoring case: "completed" is done, "failed" or "error" is failed, and any other value is
 * neither. toJobStatus copies every field into the domain DocumentUploadJobStatus.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.documents.models.DocumentUploadJobStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Job status response
 */
@Serializable
data class JobStatusRO(
    @SerialName("job_type") val jobType: String,
    @SerialName("organization_id") val organizationId: String? = null,
    @SerialName("created_by_id") val createdById: String? = null,
    @SerialName("input_params") val inputParams: Map<String, JsonElement> = emptyMap(),
    @SerialName("metadata") val metadata: Map<String, JsonElement>? = null,

    @SerialName("id") val id: String,
    @SerialName("status") val status: String,
    @SerialName("progress_percent") val progressPercent: Int = 0,
    @SerialName("progress_current") val progressCurrent: Int = 0,
    @SerialName("progress_total") val progressTotal: Int = 0,
    @SerialName("progress_message") val progressMessage: String? = null,

    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,

    @SerialName("result_data") val resultData: PickTicketResultData? = null,
    @SerialName("error_details") val errorDetails: Map<String, JsonElement>? = null
) {
    /**
     * Check if job is completed
     */
    fun isCompleted(): Boolean = status.equals("completed", ignoreCase = true)

    /**
     * Check if job failed
     */
    fun isFailed(): Boolean = status.equals("failed", ignoreCase = true) ||
            status.equals("error", ignoreCase = true)

    /**
     * Convert to domain model
     */
    fun toJobStatus(): DocumentUploadJobStatus {
        // JSON map values become their JSON text through toString, so a string value keeps its
        // quotes (abc becomes "abc" with the quote marks) and a nested object becomes its
        // serialized text. Null maps and a null resultData stay null, and resultData is converted
        // only when present.
        return DocumentUploadJobStatus(
            jobType = jobType,
            organizationId = organizationId,
            createdById = createdById,
            inputParams = inputParams.mapValues { it.value.toString() },
            metadata = metadata?.mapValues { it.value.toString() },
            id = id,
            status = status,
            progressPercent = progressPercent,
            progressCurrent = progressCurrent,
            progressTotal = progressTotal,
            progressMessage = progressMessage,
            createdAt = createdAt,
            startedAt = startedAt,
            completedAt = completedAt,
            updatedAt = updatedAt,
            resultData = resultData?.toPickTicketData(),
            errorDetails = errorDetails?.mapValues { it.value.toString() }
        )
    }
}
