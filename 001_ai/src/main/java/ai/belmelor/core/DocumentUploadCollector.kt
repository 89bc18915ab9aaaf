/*
 * Collects upload job updates: when a job id is present it calls the pick-ticket polling on the
 * session's upload service, then publishes the current job status as a one-element parsed-document
 * list, or as an empty list.
 */
package ai.belmelor.core

import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.models.DocumentUploadJob
import ai.belmelor.core.documents.models.DocumentUploadJobStatus
import kotlinx.coroutines.flow.FlowCollector

internal class DocumentUploadCollector(
    private val impl: BelmelorSdk.DocumentCaptureSessionImpl
) : FlowCollector<DocumentUploadJob?> {

    override suspend fun emit(uploadRes: DocumentUploadJob?) {
        // A null job or null jobId returns early and leaves _documentProcessed unchanged; the
        // status is read only after the polling call returns.
        if (uploadRes?.jobId != null) {
            Log.d("BelmelorSdk", "Upload detected (Job: ${uploadRes.jobId}). Starting poll...")
            impl.uploadService.pollForPickTicketJobResults()
        } else {
            return
        }

        // Emit an empty list when no job status is available.
        val value =
            impl.uploadService.documentJobStatus.value as DocumentUploadJobStatus?
        impl._documentProcessed.value = value?.let { listOf(it.toParsedDocument()) } ?: emptyList()
    }
}
