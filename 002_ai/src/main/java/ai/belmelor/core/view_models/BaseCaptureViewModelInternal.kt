package ai.belmelor.core.view_models

import ai.belmelor.core.CaptureSessionController
import ai.belmelor.core.Belmelor
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.Dimensions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

/**
 * Shared logic for both [ObjectCaptureViewModelInternal] and [DocumentCaptureViewModelInternal].
 */
internal abstract class BaseCaptureViewModelInternal(
    sessionId: String,
    private val uploadService: ShipmentUploadService,
    private val shipmentsRepository: ShipmentsRepository,
    private val documentsRepository: DocumentsRepository
) : ViewModel() {

    companion object {
        private const val TAG = "BaseCaptureViewModel"
    }

    /**
     * Resolved once at construction. It throws if the id is unregistered or its session is not a
     * CaptureSessionController, so this view model can only exist for a live session.
     */
    private val session: CaptureSessionController =
        Belmelor.CaptureSession.getSessionOrNull(sessionId) as? CaptureSessionController
            ?: throw IllegalStateException("No ObjectCaptureSession found for id $sessionId")

    /**
     * The values of `additionalNamingOptions`
     *
     * @return Values for additional naming options that should be presented.
     */
    fun getAdditionalNamingOptions(): List<Pair<String, String>> {
        // Naming options come from the first queued item only. With nothing queued there are no
        // options.
        val queueId = session.queueIds.firstOrNull() ?: return emptyList()
        // Only a DocumentStatus carries an upload job id. Any other status type gives an empty
        // list.
        val documentId =
            (uploadService.allStatuses.value[queueId] as? ShipmentUploadService.DocumentStatus)
                ?.uploadJobId ?: return emptyList()
        val document =
            documentsRepository.uploadStatuses.value[documentId]

        // Holds at most one option, as a label and value pair. For example, reference "A12" gives
        // ("A12 (ref #)", "A12"). It is empty when the document or its result data is absent.
        return listOfNotNull(
            document?.resultData?.referenceId?.let { referenceNumber ->
                Pair("$referenceNumber (ref #)", referenceNumber)
            }
        )
    }

    /**
     * Rename the shipment associated with this capture session.
     *
     * @param title The title to use for the shipment.
     */
    fun renameShipment(title: String) {
        // Does nothing when nothing is queued or the first item has no shipment id yet.
        val queueId = session.queueIds.firstOrNull() ?: return
        val shipmentId = uploadService.allStatuses.value[queueId]?.shipmentId ?: return
        viewModelScope.launch {
            shipmentsRepository.renameShipment(shipmentId, title)
        }
    }

    /**
     * Archives the in-progress shipment if one exists,
     * and removes it from the upload queue.
     */
    fun discardShipment() {
        val queueId = session.queueIds.firstOrNull() ?: return
        val shipmentId = uploadService.allStatuses.value[queueId]?.shipmentId
        // The shipment id is read before launch. Archiving runs before queue removal, and the
        // queue item is removed even when no shipment exists.
        viewModelScope.launch {
            if (shipmentId != null) shipmentsRepository.archiveShipment(shipmentId)
            uploadService.removeQueueItem(queueId)
        }
    }

    /**
     * Updates the manual dimensions associated with the last scan in this capture flow, if
     * one exists.
     *
     * @param dimensions The dimensions to attach to the scan.
     */
    fun captureManualDimensions(dimensions: Dimensions) {
        // Uses the last queue id, the most recent scan, unlike the other methods, which use the
        // first.
        val queueId = session.queueIds.lastOrNull() ?: return
        val scanId = uploadService.allStatuses.value[queueId]?.scanId
        if (scanId != null) {
            viewModelScope.launch {
                shipmentsRepository.updateShipmentScanManualDimensions(
                    scanId,
                    dimensions
                ).onFailure {
                    // Failure is only logged, so the caller gets no signal.
                    Log.d(TAG, "Failed to update manual dimensions for scan $scanId")
                }
            }
        } else {
            Log.d(TAG, "No scan found to update manual dimensions for.")
        }
    }
}
