/*
 * Tracks one object-capture session, from queued uploads to processed scan results. Each
 * upload3dObject call queues an upload with the upload service, records the returned queue ID and
 * appends a raw capture built from the scanner folder's images. A coroutine started in init
 * collects the upload queue; once a recorded ID has left the queue and has no polling job, it
 * checks that the item reached FINISHED with shipment and scan IDs, optionally polls the
 * repository until processed, and appends a processed capture. pollingJobs is shared by both
 * paths: upload3dObject registers each ID with a null job, which the collector replaces with its
 * Deferred. cancel removes queued items and stops new polling from starting.
 */
package ai.belmelor.core

import ai.belmelor.core.Belmelor.ObjectCapture
import ai.belmelor.core.Belmelor.ObjectCaptureConfig
import ai.belmelor.core.common.Log
import ai.belmelor.core.files.JPGFiles
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.LocationData
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * queueIds may be supplied by the caller; its first entry is the one whose shipment ID later
 * uploads reuse.
 */
open class ObjectCaptureSessionImpl(
    override val id: String = Uuid.generateV7().toString(),
    private val uploadService: ShipmentUploadService,
    private val shipmentsRepository: ShipmentsRepository,
    private val scope: CoroutineScope,
    private val fetchProcessedResults: Boolean,
    override val queueIds: MutableList<String> = mutableListOf(),
    // config.onCancel is invoked when cancel() is called
    override val config: ObjectCaptureConfig,
) : ObjectCaptureSessionController {
    /**
     * Holds one entry per upload3dObject call, in call order.
     */
    private val _capturesRaw = MutableStateFlow<List<ObjectCapture.Raw>>(listOf())
    override val capturesRaw = this._capturesRaw.asStateFlow()

    /**
     * Entries are appended as polling jobs finish, so their order can differ from the raw list.
     */
    private val _capturesProcessed = MutableStateFlow<List<ObjectCapture.Processed>>(listOf())
    override val capturesProcessed = this._capturesProcessed.asStateFlow()

    /**
     * Maps a null status to an empty message; Eagerly starts sharing at once, so the latest
     * message is kept even before anyone collects.
     */
    override val uploadStatus = uploadService.currentStatus.map { it?.message ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Read only when choosing IDs to poll, so jobs that have already started keep running after
     * cancel.
     */
    private var isCancelled = false

    /**
     * A key with a null value means the item was queued but not yet polled; a non-null Deferred
     * means polling started and will not start again, even if it failed.
     */
    private val pollingJobs = mutableMapOf<String, Deferred<Unit>?>()

    init {
        // Whenever the upload queue changes, start polling for processed results of items that left it
        this.scope.launch {
            uploadService.queue.collect { queue ->
                try {
                    // Runs on every queue emission, so each pass rechecks every registered ID.
                    this@ObjectCaptureSessionImpl.pollingJobs.keys
                        .filter { queueId ->
                            // pick items that are no longer queued and have no polling job yet
                            val jobCompleted = this@ObjectCaptureSessionImpl.pollingJobs[queueId]
                            // Example: with pollingJobs {a: null, b: job} and a still in the
                            // queue, nothing is picked; on the first emission after a leaves the
                            // queue, only a is picked.
                            queue.none { it.id.toString() == queueId } && jobCompleted == null && !this@ObjectCaptureSessionImpl.isCancelled
                        }.let { queueIdsNeedingPolling ->
                            supervisorScope {
                                // The jobs are stored before they are awaited, so a later queue
                                // emission skips them. Inside supervisorScope, one failing job
                                // does not cancel the others; once all have finished, the first
                                // error reaches the catch below.
                                queueIdsNeedingPolling.associateWith { queueId ->
                                    async {
                                        // Reads the current snapshot of all statuses, keyed by
                                        // queue ID.
                                        val queueStatus = uploadService.allStatuses.value[queueId]
                                        val shipmentId = queueStatus?.shipmentId
                                        // Throwing marks this job as failed; because its Deferred
                                        // is already stored, the ID is never retried.
                                        if (queueStatus?.stage != ShipmentUploadService.Stage.Object.FINISHED || shipmentId == null || queueStatus.scanId == null) {
                                            throw Exception("Queue item finished without mapping to a shipment ID or scan ID.")
                                        }

                                        // With fetching disabled, the job completes without adding
                                        // a processed entry.
                                        if (!this@ObjectCaptureSessionImpl.fetchProcessedResults) return@async

                                        val scans =
                                            this@ObjectCaptureSessionImpl.shipmentsRepository.pollShipmentTillProcessed(
                                                shipmentId
                                            ).getOrThrow()
                                        // first throws if no returned scan has the recorded scan
                                        // ID, which fails this job.
                                        val scan = scans.first { it.id == queueStatus.scanId }

                                        // The raw entry was added by upload3dObject under the same
                                        // queue ID; first throws if it is absent.
                                        val raw = this@ObjectCaptureSessionImpl._capturesRaw.value.first { it.queueId == queueId }

                                        // This appends this entry to the processed list.
                                        this@ObjectCaptureSessionImpl._capturesProcessed.update { processed ->
                                            processed + listOf(
                                                ObjectCapture.Processed(
                                                    raw.queueId,
                                                    raw.sessionId,
                                                    raw.barcodes,
                                                    raw.location,
                                                    raw.images,
                                                    raw.captureStartedAt,
                                                    raw.captureCompletedAt,
                                                    scan.shipment_id,
                                                    scan.id,
                                                    scan.updated_at?.let { Instant.parse(it) }
                                                        ?: Clock.System.now(),
                                                    scan.status ?: "unknown",
                                                    scan.dimensioningPipelineConfidence
                                                        ?: 0.0,
                                                    null,
                                                )
                                            )
                                        }
                                    }
                                }.also {
                                    // Store the newly added jobs back
                                    this@ObjectCaptureSessionImpl.pollingJobs.putAll(it)
                                }.values.onEach { it.join() }.awaitAll()
                            }
                        }

                    if (this@ObjectCaptureSessionImpl.pollingJobs.values.all { it != null && it.isCompleted }) {
                        return@collect
                    }
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope stops the collector
                    // instead of being logged as a failure.
                    throw e
                } catch (e: Exception) {
                    // Other errors are only logged, and collection goes on with the next queue
                    // emission.
                    Log.w(
                        TAG,
                        "Failed to fetch processed scan",
                        e
                    )
                }
            }
        }
    }

    /**
     * Sends null dimensions and freight class, and passes the tapped point as string metadata. The
     * registerShipmentId lambda prefers config.uploadShipmentId; otherwise it uses the shipment ID
     * of this session's first queued item, so later uploads join that shipment. It yields null if
     * the first item has no status or shipment yet.
     */
    override fun upload3dObject(
        scanFolderId: String,
        weight: Float?,
        notes: String?,
        location: LocationData?,
        barcodes: List<BaseBarcode>,
        tappedPoint: Point3,
        captureStartedAt: Long,
        captureCompletedAt: Long,
        validationResult: SnapshotValidation,
        maxImages: Int
    ) {
        val queueId = this.uploadService.queueObjectUpload(
            dimensions = null,
            weight = weight,
            notes = notes,
            freightClass = null,
            locationData = location,
            barcodeData = barcodes,
            scannerFolderId = scanFolderId,
            jsonMetadata = mapOf("tappedPoint" to tappedPoint.toString()),
            validationResult = validationResult,
            registerShipmentId = {
                this@ObjectCaptureSessionImpl.config.uploadShipmentId
                    ?: this.queueIds.firstOrNull()?.let {
                        this@ObjectCaptureSessionImpl.uploadService.allStatuses.value[it]
                    }?.shipmentId
            },
        )

        // Registering a null job makes the collector consider this ID once it leaves the queue.
        this.queueIds.add(queueId)
        this.pollingJobs[queueId] = null

        // Images are the scanner folder's files filtered by filterToUploadImages with maxImages;
        // the start and end times are epoch milliseconds converted to Instant.
        this._capturesRaw.update { raw ->
            raw + ObjectCapture.Raw(
                queueId = queueId,
                sessionId = scanFolderId,
                barcodes = barcodes,
                location = location,
                images = JPGFiles.filterToUploadImages(
                    JPGFiles.getScannerFolderFiles(scanFolderId),
                    maxImages
                ).map { ObjectCapture.ImageFile(it) },
                captureStartedAt = Instant.fromEpochMilliseconds(captureStartedAt),
                captureCompletedAt = Instant.fromEpochMilliseconds(captureCompletedAt),
            )
        }
    }

    /**
     * Iterates over a copy of queueIds. Neither queueIds nor pollingJobs is cleared, and onCancel
     * runs before isCancelled is set.
     */
    override fun cancel() {
        this.queueIds.toList().forEach { queueId ->
            this.uploadService.removeQueueItem(queueId)
        }
        this.config.onCancel()
        this.isCancelled = true
        Log.w(
            TAG,
            "Cancelled capturing object."
        )
    }

    companion object {
        private const val TAG = "ObjectCaptureSession"
    }
}
