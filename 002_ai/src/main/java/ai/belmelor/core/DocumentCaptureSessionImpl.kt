/*
 * Runs one document capture session: each captured image is queued for shipment upload, and its
 * queue ID is tracked until the upload finishes and its document job can be read back as a parsed
 * document. The init collector watches the upload queue. For each tracked ID no longer in the
 * queue, it finds the finished shipment, waits for its document job and publishes the result in
 * documentProcessed. upload feeds queueIds and documentCaptured; cancel removes the queued items
 * and stops further uploads.
 */
package ai.belmelor.core

import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.scanning.Image
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.ParsedDocument
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.Koin

/**
 * queueIds may be supplied by the caller and is mutated by upload, so a shared list also sees new
 * IDs. newScanType defaults to the config's type.
 */
internal open class DocumentCaptureSessionImpl(
    override val id: String = Uuid.generateV7().toString(),
    private val uploadService: ShipmentUploadService,
    private val shipmentsRepository: ShipmentsRepository,
    private val documentsRepository: DocumentsRepository,
    private val scope: CoroutineScope,
    override val queueIds: MutableList<String> = mutableListOf(),
    override val config: Belmelor.DocumentCaptureConfig,
    private val uploadShipmentScanId: String? = null,
    private val newScanType: ShipmentScanType = config.type
) : DocumentCaptureSessionController {
    companion object {
        private const val TAG = "BelmelorCaptureSession"
    }

    /**
     * Resolves the upload service, the shipments repository and the documents repository from Koin
     * by the primary constructor's parameter types. Here the scan ID must be non-null.
     */
    constructor(
        id: String = Uuid.generateV7().toString(),
        koin: Koin,
        scope: CoroutineScope,
        queueIds: MutableList<String> = mutableListOf(),
        config: Belmelor.DocumentCaptureConfig,
        uploadShipmentScanId: String,
        newScanType: ShipmentScanType = config.type
    ) : this(
        id,
        koin.get(),
        koin.get(),
        koin.get(),
        scope,
        queueIds,
        config,
        uploadShipmentScanId,
        newScanType
    )

    /**
     * Holds only the latest capture, because upload replaces the list instead of appending to it.
     */
    val _documentCaptured: MutableStateFlow<List<Image>> =
        MutableStateFlow(emptyList())
    override val documentCaptured: StateFlow<List<Image>> =
        _documentCaptured.asStateFlow()

    /**
     * Replaced on each resolved job. A job with no status publishes an empty list.
     */
    val _documentProcessed: MutableStateFlow<List<ParsedDocument>> =
        MutableStateFlow(emptyList())
    override val documentProcessed: StateFlow<List<ParsedDocument>> =
        _documentProcessed.asStateFlow()

    /**
     * Only upload reads this flag, so the queue collector keeps running after cancel.
     */
    private var isCancelled = false

    init {
        // Once a queued upload leaves the queue, resolve its shipment's document job into a parsed document.
        scope.launch {
            // Every queue emission rechecks all tracked IDs. The snapshot copy guards against
            // upload adding IDs during the loop.
            uploadService.queue.collect { queue ->
                for (queueId in queueIds.toList()) {
                    val item = queue.firstOrNull { it.id.toString() == queueId }
                    if (item != null) continue
                    val queueStatus = uploadService.allStatuses.value[queueId]
                    val shipmentId = queueStatus?.shipmentId
                    val scanId = queueStatus?.scanId
                    // Only statuses in the FINISHED document stage that carry both a shipment ID
                    // and a scan ID go on.
                    if (queueStatus == null || queueStatus.stage != ShipmentUploadService.Stage.Document.FINISHED || shipmentId == null || scanId == null) {
                        Log.w(TAG, "Queue item finished without mapping to a shipment ID or scan ID.")
                        continue
                    }
                    // Uses the cached shipment first and fetches only on a miss. A failed fetch
                    // is logged and the item is skipped.
                    val shipment = shipmentsRepository.shipments.value.find { it.id == queueStatus.shipmentId } ?: shipmentsRepository.fetchShipmentAndScans(shipmentId).getOrNull()?.first
                    if (shipment == null) {
                        Log.w(TAG, "Failed to fetch shipment $shipmentId.")
                        continue
                    }
                    val jobId = shipment.pickTicketJobId
                    if (jobId == null) {
                        Log.d(TAG, "No document job ID associated with the shipment.")
                        continue
                    }
                    // Suspends until the job is processed. The status is then read from the
                    // repository's map.
                    documentsRepository.pollJobTillProcessed(jobId)
                    val jobStatus = documentsRepository.uploadStatuses.value[jobId]
                    _documentProcessed.value = listOfNotNull(jobStatus?.toParsedDocument(shipmentId, scanId))
                }
            }
        }
    }

    override fun upload(byteArray: ByteArray, timestamp: Long) {
        if (isCancelled) return
        // Both IDs are passed as lambdas, so they are evaluated by the upload service instead of
        // here. The shipment falls back to that of the session's first queued item. The scan falls
        // back to that shipment's last OBJECT scan. For example, a second capture with no
        // configured IDs reuses the first capture's shipment.
        val queueId = uploadService.queueDocumentUpload(
            byteArray,
            newScanType,
            { config.uploadShipmentId ?: uploadService.allStatuses.value[queueIds.firstOrNull()]?.shipmentId },
            { uploadShipmentScanId ?: shipmentsRepository.shipmentScans.value[uploadService.allStatuses.value[queueIds.firstOrNull()]?.shipmentId]
                ?.lastOrNull{ it.scan_type == ShipmentScanType.OBJECT }?.id
            },
            config.processImage
        )
        // Recorded after queuing so that both the collector and cancel can find this item.
        queueIds.add(queueId)
        // Replaces the previous capture, so collectors see a single-element list.
        _documentCaptured.update {
            listOf(
                Belmelor.DocumentCapture.ImageBytes(
                    byteArray,
                    queueId,
                    Instant.fromEpochMilliseconds(timestamp),
                )
            )
        }
        config.onConfirmCapture(byteArray, timestamp)
    }

    override fun cancel() {
        // A failed removal is only logged, and the loop goes on to the remaining IDs.
        for (queueId in queueIds.toList()) {
            uploadService.removeQueueItem(queueId).onFailure {
                Log.w(TAG, "Failed to cancel queued item with ID $queueId")
            }
        }
        config.onCancel()
        Log.w(TAG, "Cancelled uploading document.")
        // Set after onCancel, and from then on upload returns without queuing.
        isCancelled = true
    }
}
