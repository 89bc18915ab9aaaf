/*
 * Uploads queued object scans and document images to the shipments backend one at a time, in queue
 * order, from a single background worker. Callers append items through the queue methods, and each
 * queue emission that finds items starts the worker unless one is already active. Each upload runs
 * through ordered stages and writes a status, keyed by the item's id, into allStatuses;
 * currentStatus combines the queue head with that map. After a failure the item resumes from the
 * stage it had reached. A network error keeps it at the head until the network is back; any other
 * error moves it to the tail while its attempt count is below 3. Resumed stages reload the
 * shipment and scan through the head's status, so the stage code assumes the item being uploaded
 * is the queue head.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.api.isNetworkError
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.titlecase
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.shipments.ShipmentUploadService.BaseStatus
import ai.belmelor.core.shipments.ShipmentUploadService.CurrentStatus
import ai.belmelor.core.shipments.ShipmentUploadService.DocumentStatus
import ai.belmelor.core.shipments.ShipmentUploadService.Queued
import ai.belmelor.core.shipments.ShipmentUploadService.Stage
import ai.belmelor.core.shipments.ShipmentUploadService.Status
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime
import okio.Path

/**
 * The internal members are visible to other code in the same module; this instance is also passed
 * to uploadObjectFinalizer.
 */
class ShipmentUploadServiceImpl(
    internal val shipmentsRepository: ShipmentsRepository,
    private val settingsRepository: SettingsRepository,
    private val documentsRepository: DocumentsRepository,
    private val networkMonitor: NetworkMonitor
) : ShipmentUploadService {
    companion object {
        private const val TAG = "ShipmentUploadService"
    }

    /**
     * The SupervisorJob keeps a failing child, such as the upload worker or one of the collectors,
     * from cancelling the others.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Read from settings once, when the service is built.
     */
    internal val maxImageUploadCount = settingsRepository.uploadImageCount

    /**
     * Index 0 is the item being uploaded or the next one to upload. Every change replaces the
     * whole list, so collectors see a new value each time.
     */
    private val _queue = MutableStateFlow<List<Queued>>(mutableListOf())
    override val queue = _queue.asStateFlow()

    /**
     * Keyed by the queue item's id string. Entries are only added or replaced here, never removed,
     * so a finished item's status stays readable after it leaves the queue.
     */
    private val _allStatuses = MutableStateFlow<Map<String, Status>>(mutableMapOf())
    override val allStatuses = _allStatuses.asStateFlow()

    /**
     * Written only inside the combine below. It remembers the last head status that was seen, so
     * the status can outlive the item's place in the queue.
     */
    private var lastStatus: CurrentStatus? = null
    /**
     * Emits the head's status once the head has one. For example, head A reaches FINISHED while
     * still at index 0, so lastStatus holds A FINISHED. When A is dropped and the queue is empty,
     * that status keeps being emitted. If the queue empties while the last status is mid-stage, as
     * after clearQueue, the flow emits null. A new head that has no status yet also leaves A's
     * finished status showing until its first stage is written.
     */
    override val currentStatus = combine(_queue, _allStatuses) { queue, statuses ->
        val newStatus = queue.firstOrNull()?.let {
            val queueId = it.id.toString()
            statuses[queueId]?.let { status -> CurrentStatus(queueId, status) }
        }
        if (newStatus != null) {
            // If there is a new upload in queue, propagate its status to flow
            lastStatus = newStatus
            newStatus
        } else {
            // Retain the last status only if its upload has finished
            val currentUploadFinished = lastStatus?.let { last ->
                when (last.stage) {
                    Stage.Object.FINISHED, Stage.Document.FINISHED -> true
                    else -> false
                }
            } ?: false
            lastStatus?.takeIf { currentUploadFinished }
        }
    }.distinctUntilChanged().stateIn(repositoryScope, SharingStarted.Eagerly, null)

    /**
     * The single worker. A null or inactive job means no worker is running.
     */
    private var uploadJob: Job? = null

    init {
        // startUploadJob returns early while the worker is active, so emissions during an upload
        // start nothing. StateFlow conflation may skip intermediate lists, but the latest list is
        // always collected.
        repositoryScope.launch {
            _queue.collect { queue ->
                if (queue.isNotEmpty()) startUploadJob()
            }
        }

        repositoryScope.launch {
            currentStatus.collect { Log.d(TAG, "Current upload status: $it") }
        }
    }

    /**
     * registerShipmentId is stored unevaluated in the item. The returned id string is the key of
     * the item's status and the argument that removeQueueItem expects.
     */
    override fun queueObjectUpload(
        dimensions: Dimensions?,
        weight: Float?,
        notes: String?,
        freightClass: String?,
        locationData: LocationData?,
        barcodeData: List<BaseBarcode>,
        scannerFolderId: String,
        jsonMetadata: Map<String, String>,
        validationResult: SnapshotValidation,
        registerShipmentId: () -> String?
    ): String {
        val queueItem = Queued.Object(
            registerShipmentId = registerShipmentId,
            dimensions = dimensions,
            weight = weight,
            notes = notes,
            freightClass = freightClass,
            locationData = locationData,
            barcodeData = barcodeData,
            scannerFolderId = scannerFolderId,
            jsonMetadata = jsonMetadata,
            validationResult = validationResult
        )
        // update retries its lambda when the value changed concurrently, so appends from different
        // threads are not lost.
        _queue.update { it.toMutableList().apply { add(queueItem) } }
        Log.d(TAG, "Added object to queue with id ${queueItem.id}")
        return queueItem.id.toString()
    }

    /**
     * processImage chooses between a plain user-image upload and the document-processing path that
     * produces a job id; see uploadDocument.
     */
    override fun queueDocumentUpload(
        imageData: ByteArray,
        type: ShipmentScanType,
        registerShipmentId: () -> String?,
        registerShipmentScanId: () -> String?,
        processImage: Boolean
    ): String {
        val queueItem = Queued.Document(
            registerShipmentId = registerShipmentId,
            registerShipmentScanId = registerShipmentScanId,
            imageData = imageData,
            process = processImage,
            type = type
        )
        _queue.update { it.toMutableList().apply { add(queueItem) } }
        Log.d(TAG, "Added document to queue with id ${queueItem.id}")
        return queueItem.id.toString()
    }

    /**
     * Refuses only when the id is the head and the worker is active. Otherwise every item with
     * that id is filtered out. An unknown id leaves the queue as it was and still returns success.
     */
    override fun removeQueueItem(id: String): Result<Unit> {
        val firstQueueItem = _queue.value.firstOrNull()?.id?.toString()
        if (firstQueueItem == id) {
            if (uploadJob?.isActive == true)
                return Result.failure(Exception("Item is already in the process of being uploaded."))
        }
        _queue.update { queue -> queue.filter { it.id.toString() != id }.toMutableList() }
        return Result.success(Unit)
    }

    /**
     * The queue is emptied before the cancel, so the collector sees an empty list and starts no
     * new job. Cancellation reaches the worker at its next suspension point, and the rethrow in
     * the worker ends it. Statuses stay in the map.
     */
    override fun clearQueue() {
        _queue.value = mutableListOf()
        uploadJob?.cancel()
        uploadJob = null
    }

    /**
     * Each pass takes a snapshot of the queue and walks it. An item is processed only while it is
     * still the live head, because every outcome edits index 0 on the assumption that it holds the
     * item just handled.
     */
    private fun startUploadJob() {
        if (uploadJob?.isActive == true) return // Only one can run at once.
        uploadJob = repositoryScope.launch {
            outerLoop@ while (isActive) {
                val queue = _queue.value
                for (item in queue) {
                    // Re-read the queue when this snapshot no longer matches its head.
                    if (_queue.value.firstOrNull()?.id != item.id) continue@outerLoop
                    try {
                        when (item) {
                            is Queued.Object -> {
                                uploadObject(item)
                                Log.d(TAG, "Successfully uploaded object scan: ${item.id}")
                            }
                            is Queued.Document -> {
                                uploadDocument(item)
                                Log.d(TAG, "Successfully uploaded document: ${item.id}.")
                            }
                        }
                        // The head check above guarantees that index 0 is this item.
                        _queue.update { it.drop(1).toMutableList() } // Remove the top item
                    } catch (e: CancellationException) {
                        // Cancellation, for example from clearQueue, must end the job rather than
                        // count as a failed attempt.
                        throw e
                    } catch (e: Exception) {
                        // Read before the status is overwritten with WAITING_FOR_NETWORK; the
                        // stage reached when the error occurred becomes the restart stage.
                        val currentStage = allStatuses.value[item.id.toString()]?.stage
                        Log.e(TAG, "Failed to process queue item ${item.id}: ${e.message}")

                        // If this is a network error, pause and wait for the network to come back.
                        // Restart from the stage we were on when the error occurred.
                        if (e.isNetworkError()) {
                            // A network error does not increase the attempt count, so waiting for
                            // the network never uses up retries.
                            val waitingStage = when (item) {
                                is Queued.Object -> Stage.Object.WAITING_FOR_NETWORK
                                is Queued.Document -> Stage.Document.WAITING_FOR_NETWORK
                            }
                            when (item) {
                                is Queued.Object -> updateAllStatus(item.id, waitingStage, "Waiting for network...")
                                is Queued.Document -> updateDocumentStatus(item.id, waitingStage, "Waiting for network...")
                            }
                            // Falls back to the item's own startStage when there is no status or
                            // the status stage belongs to the other item kind.
                            val resumeItem = when (item) {
                                is Queued.Object -> item.copy(
                                    startStage = currentStage as? Stage.Object ?: item.startStage
                                )
                                is Queued.Document -> item.copy(
                                    startStage = currentStage as? Stage.Document ?: item.startStage
                                )
                            }
                            // Replace the current first item with the paused one
                            _queue.update { (listOf(resumeItem) + it.drop(1)).toMutableList() }
                            // Suspends until connected. The outer loop then re-reads the queue, so
                            // the resumed copy at the head goes first.
                            networkMonitor.awaitConnected()
                            continue@outerLoop // Restart the outer loop and start uploading queue.
                        }

                        // If we've not reached the upload limit, add it at the end of the queue
                        // and start from whichever stage we've reached so far.
                        val newItemToAdd = if (item.attempt < 3) {
                            // For example, a copy with attempt 2 fails and is re-added with
                            // attempt 3; when that copy fails, 3 < 3 is false and the item is
                            // dropped without further retries.
                            when (item) {
                                is Queued.Object -> item.copy(
                                    attempt = item.attempt + 1,
                                    startStage = currentStage as? Stage.Object ?: item.startStage
                                )
                                is Queued.Document -> item.copy(
                                    attempt = item.attempt + 1,
                                    startStage = currentStage as? Stage.Document ?: item.startStage
                                )
                            }
                        } else {
                            null
                        }
                        Log.d("ShipmentUploadService", "Retry queue item stage: ${(newItemToAdd as? Queued.Document)?.startStage} | currentStage: $currentStage")
                        // The retry copy goes to the tail, so the other waiting items are uploaded
                        // before it.
                        _queue.update { it.drop(1).plus(listOfNotNull(newItemToAdd)).toMutableList() }
                    }
                }
                // Items queued or re-added during this pass found this job active, so their queue
                // emission started nothing: take another pass while items are left.
                if (_queue.value.isNotEmpty()) continue@outerLoop
                // Cleared first, so a queue emission from here on starts a new job, and items
                // queued after the check above are started here.
                uploadJob = null
                if (_queue.value.isNotEmpty()) startUploadJob()
                // This cancels the coroutine's own job, so the while loop ends. A later queue
                // emission starts a new job.
                coroutineContext[Job]?.cancel()
            }
        }
    }

    @OptIn(ExperimentalTime::class)
    fun getNowInstantDisplay(): String {
        val now = Clock.System.now()
        val localDateTime = now.toLocalDateTime(TimeZone.currentSystemDefault())

        // Format the DateTime: "MMM dd, yyyy HH:mm"
        val format = LocalDateTime.Format {
            monthName(MonthNames.ENGLISH_ABBREVIATED)
            char(' ')
            day(Padding.ZERO)
            chars(", ")
            year()
            char(' ')
            hour(Padding.ZERO)
            char(':')
            minute(Padding.ZERO)
        }

        return localDateTime.format(format)
    }

    @OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
    private suspend fun uploadObject(item: Queued.Object) {
        // 1. Create shipment
        val shipment = if (item.startStage <= Stage.Object.CREATE_SHIPMENT) {
            updateAllStatus(
                item.id,
                Stage.Object.CREATE_SHIPMENT,
                "Creating shipment..."
            )
            // A matching shipment in the repository's in-memory list is reused; otherwise a new
            // one is created, titled with the current time.
            val shipmentId = item.shipmentId
            val existing = shipmentId?.let {
                shipmentsRepository.shipments.value.find { it.id == shipmentId }
            }
            // getOrThrow turns a failed Result into an exception, which the worker's catch handles
            // as a network error or a retry.
            existing ?: shipmentsRepository.createShipment(
                title = getNowInstantDisplay(),
                metadata = null
            ).getOrThrow()
        } else {
            // The lookup goes through the status of the queue head, so this is correct only while
            // item is the head.
            loadShipmentOfCurrentStatus()
                ?: throw Exception("Could not fetch shipment with ID matching the tracked upload status.")
        }

        // 2. Create scan
        val scan = if (item.startStage <= Stage.Object.CREATE_SCAN) {
            // Passing shipmentId stores it in the status, which is what a resume uses to reload
            // the shipment.
            updateAllStatus(
                id = item.id,
                stage = Stage.Object.CREATE_SCAN,
                message = "Creating scan...",
                shipmentId = shipment.id
            )
            // The scan is created with status "pending" and the OBJECT type, with the item's
            // measurements and user notes.
            shipmentsRepository.createShipmentScan(
                shipmentId = shipment.id,
                title = "Scan - ${kotlin.time.Clock.System.now()}",
                dimensions = item.dimensions,
                weight = item.weight,
                freightClass = item.freightClass,
                locationData = item.locationData,
                notes = "Created from Android ARCore scanning",
                userNotes = item.notes,
                status = "pending",
                scanType = ShipmentScanType.OBJECT
            ).getOrThrow()
        } else {
            loadScanOfCurrentStatus()
                ?: throw Exception("Could not fetch scan with ID matching the tracked upload status.")
        }

        // 3. Wrap folder / files into a zip
        var zipFile: Path? = null
        if (item.startStage <= Stage.Object.ZIPPING_FILES) {
            // Stores the scan id in the status for a resume from a later stage.
            updateAllStatus(
                id = item.id,
                stage = Stage.Object.ZIPPING_FILES,
                message = "Zipping files...",
                scanId = scan.id
            )
            // First write out the metadata, then zip the snapshot folder
            SnapshotFiles.writeMetadata(item.scannerFolderId, item.jsonMetadata)
            zipFile = SnapshotFiles.zipFolder(item.scannerFolderId, false)
        }

        // 4. Upload the zip file to the cloud
        if (item.startStage <= Stage.Object.UPLOAD_PLYS) {
            updateAllStatus(
                id = item.id,
                stage = Stage.Object.UPLOAD_PLYS,
                message = "Uploading 3D data..."
            )
            // zipFile is null when the zipping stage was skipped on a resume, so the folder is
            // zipped again here.
            val path = zipFile ?: SnapshotFiles.zipFolder(item.scannerFolderId, false)
            val data = SnapshotFiles.readZipData(path)
            // Each progress message rewrites the status at the same stage, and this only changes
            // the message shown.
            shipmentsRepository.processCloudDimensions(
                snapshotZipData = data,
                shipmentId = shipment.id,
                shipmentScanId = scan.id,
                progressCallback = { message ->
                    updateAllStatus(
                        id = item.id,
                        stage = Stage.Object.UPLOAD_PLYS,
                        message = message
                    )
                },
                validation = item.validationResult
            ).getOrThrow()
        }

        // This call does not depend on startStage, so it runs on every attempt that gets this far.
        withContext(Dispatchers.IO) {
            uploadObjectFinalizer(item, this@ShipmentUploadServiceImpl, shipment, scan)
        }

        // A FINISHED stage is the status that currentStatus keeps showing after the queue empties.
        updateAllStatus(
            id = item.id,
            stage = Stage.Object.FINISHED,
            message = "Upload completed successfully!"
        )
        Log.stopWriting()
    }

    @OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
    private suspend fun uploadDocument(item: Queued.Document) {
        // Find, fetch or create the shipment
        val shipment = if (item.startStage <= Stage.Document.CREATE_SHIPMENT) {
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.CREATE_SHIPMENT,
                message = "Creating shipment..."
            )
            val shipmentId = item.shipmentId
            val shipmentFromLocalList = shipmentId?.let {
                shipmentsRepository.shipments.value.find { it.id == shipmentId }
            }
            // Lookup order is the local list, then a fetch whose failure is ignored unless it is a
            // network error, then a new shipment titled with the current time.
            shipmentFromLocalList ?: shipmentId?.let {
                // When the failure is not a network error, the fetch result becomes null and a new
                // shell shipment is created. A network error is rethrown, so the worker waits and
                // resumes at this stage.
                shipmentsRepository.fetchShipmentAndScans(shipmentId)
                    .onFailure { e -> if (e is Exception && e.isNetworkError()) throw e }
                    .getOrNull()?.first
            }
            ?: createShellShipment()
        } else {
            loadShipmentOfCurrentStatus()
                ?: throw Exception("Could not fetch shipment with ID matching the tracked upload status.")
        }

        // Find the correct document type associated shipment scan
        val shipmentScanId = item.shipmentScanId ?: if (item.startStage <= Stage.Document.CREATE_SCAN) {
            // Reached only when the item carries no shipmentScanId of its own. An item with its
            // own shipmentScanId skips the scan stage and records no scan id here.
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.CREATE_SCAN,
                message = "Creating scan...",
                shipmentId = shipment.id
            )
            // The title is built from the type name with underscores turned into spaces and
            // title-cased, plus the time. The status is "pending" only when processing was
            // requested, and null otherwise.
            shipmentsRepository.createShipmentScan(
                shipmentId = shipment.id,
                title = "${item.type.name.replace('_', ' ').titlecase()} scan - ${kotlin.time.Clock.System.now()}",
                dimensions = null,
                weight = null,
                freightClass = null,
                locationData = null,
                notes = "",
                userNotes = null,
                status = if (item.process) "pending" else null,
                scanType = item.type
            ).getOrThrow().id
        } else {
            loadScanOfCurrentStatus()?.id
                ?: throw Exception("Could not fetch scan with ID matching the tracked upload status.")
        }

        // Upload the image
        val uploadJobId = if (item.startStage <= Stage.Document.UPLOAD_IMAGE) {
            Log.d(TAG, "Uploading image...")
            // Stores the scan id in the status so a later resume can reload the scan.
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.UPLOAD_IMAGE,
                message = "Uploading image...",
                scanId = shipmentScanId
            )
            // A plain upload produces no job id. The null result later skips the UPDATE_SHIPMENT
            // stage.
            if (!item.process) {
                shipmentsRepository.uploadUserImage(
                    image = item.imageData,
                    shipmentId = shipment.id,
                    shipmentScanId = shipmentScanId,
                    progressCallback = { }
                ).getOrThrow()
                null
            } else {
                // Processing returns a job id, which is then linked to the shipment and scan
                // through a pick-ticket entry.
                val uploadJobId = documentsRepository.uploadDocument(
                    scanId = shipmentScanId,
                    imageBytes = item.imageData
                ).getOrThrow().jobId
                shipmentsRepository.createPickTicketShipmentEntry(
                    shipmentId = shipment.id,
                    shipmentScanId = shipmentScanId,
                    jobId = uploadJobId,
                    fileName = "pick_ticket.jpg"
                ).getOrThrow()
                uploadJobId
            }
        } else {
            // The job id only enters the status through the UPDATE_SHIPMENT update below, so it is
            // available only when resuming from that stage or later.
            Log.d(TAG, "Using cached job id...")
            if (item.process) {
                // The IllegalStateException is counted by the worker as an ordinary failed
                // attempt.
                val jobId = (_allStatuses.value[item.id.toString()] as? DocumentStatus)?.uploadJobId
                    ?: throw IllegalStateException("Document upload job ID from status not saved.")
                jobId
            } else null
        }

        // Shipment metadata is only updated for non-object scans that have a job id
        if (item.startStage <= Stage.Document.UPDATE_SHIPMENT && item.type != ShipmentScanType.OBJECT && uploadJobId != null) {
            // Recording jobId here is what lets a resumed attempt past UPLOAD_IMAGE read it back.
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.UPDATE_SHIPMENT,
                message = "Updating shipment...",
                jobId = uploadJobId
            )
            // Update shipment metadata
            val key = "pick_ticket_job_id"
            val pickTicketJobMetadata = mapOf(key to uploadJobId)
            // An existing pick_ticket_job_id entry is replaced by the new job id and the other
            // keys are kept. Null metadata becomes just the new single-entry map.
            val newValue = shipment.metadata?.let { it + pickTicketJobMetadata } ?: pickTicketJobMetadata
            shipmentsRepository.updateShipmentMetadata(shipment.id, newValue).getOrThrow()
        }

        // A processed upload reaches this point only after the metadata update has succeeded.
        updateDocumentStatus(
            id = item.id,
            stage = Stage.Document.FINISHED,
            message = "Successfully uploaded image!"
        )
        Log.d(TAG, "Successfully uploaded image")
    }

    // Creates a new shipment titled with the current time when uploading a document without an existing shipment.
    private suspend fun createShellShipment(pickTicketJobId: String? = null): Shipment {
        val key = "pick_ticket_job_id"
        // With no job id the metadata is null. The only call in this class passes no argument.
        val shipmentMetadata = pickTicketJobId?.let { mapOf(key to pickTicketJobId) }
        val title = getNowInstantDisplay()
        // A creation failure is thrown to the worker, which then retries the item.
        val newShipment = shipmentsRepository.createShipment(title, shipmentMetadata).getOrThrow()
        Log.d(TAG, "Created shell shipment with id ${newShipment.id}")
        return newShipment
    }

    /**
     * Runs in the caller's coroutine outside the queue and writes no status.
     */
    override suspend fun importImage(
        shipmentId: String,
        scanId: String,
        imageData: ByteArray
    ) {
        // Waits for the upload, so a failed import is thrown to the caller.
        shipmentsRepository.uploadUserImage(
            image = imageData,
            shipmentId = shipmentId,
            shipmentScanId = scanId,
            progressCallback = { }
        ).getOrThrow()
    }

    /**
     * Replaces the item's entry with a BaseStatus. A null shipmentId or scanId carries over the
     * previous value. For example, after CREATE_SCAN stores shipmentId S, the ZIPPING_FILES update
     * with scanId C produces an entry holding both S and C.
     */
    @OptIn(ExperimentalUuidApi::class)
    internal fun updateAllStatus(
        id: Uuid,
        stage: Stage,
        message: String,
        shipmentId: String? = null,
        scanId: String? = null
    ) {
        _allStatuses.update { previous ->
            previous.toMutableMap().apply {
                val idString = id.toString()
                this[idString] = BaseStatus(
                    stage = stage,
                    message = message,
                    shipmentId = shipmentId ?: previous[idString]?.shipmentId,
                    scanId = scanId ?: previous[idString]?.scanId
                )
            }
        }
    }

    /**
     * Values carry over only from a previous DocumentStatus. A previous BaseStatus contributes
     * nothing, so its ids would be lost.
     */
    @OptIn(ExperimentalUuidApi::class)
    private fun updateDocumentStatus(
        id: Uuid,
        stage: Stage,
        message: String,
        jobId: String? = null,
        shipmentId: String? = null,
        scanId: String? = null,
    ) {
        _allStatuses.update { previous ->
            val prevStatus = previous[id.toString()] as? DocumentStatus
            previous.toMutableMap().apply {
                val idString = id.toString()
                this[idString] = DocumentStatus(
                    stage = stage,
                    message = message,
                    shipmentId = shipmentId ?: prevStatus?.shipmentId,
                    uploadJobId = jobId ?: prevStatus?.uploadJobId,
                    scanId = scanId ?: prevStatus?.scanId
                )
            }
        }
    }

    /**
     * Tries the repository's in-memory list first, then fetches. It returns null when the head has
     * no status or no shipment id. A fetch failure is thrown, so the worker treats it like any
     * other stage error.
     */
    private suspend fun loadShipmentOfCurrentStatus(): Shipment? {
        // Return from local lists if possible
        var shipment = headStatus()?.shipmentId?.let { shipmentId ->
            shipmentsRepository.shipments.value.find { it.id == shipmentId }
        }
        if (shipment != null) return shipment

        // Otherwise, do a fetch
        val status = headStatus() ?: return null
        val shipmentId = status.shipmentId ?: return null
        val details = shipmentsRepository.fetchShipmentAndScans(shipmentId).getOrThrow()
        shipment = details.first
        return shipment
    }

    /**
     * Scans are looked up in the repository's map under the status's shipment id. If they are not
     * there, the shipment and its scans are fetched and the scan is matched by id. The result is
     * null when the head has no shipment or scan id or when no scan matches.
     */
    private suspend fun loadScanOfCurrentStatus(): ShipmentScan? {
        // Return from local lists if possible
        var scan = headStatus()?.let { status ->
            shipmentsRepository.shipmentScans.value[status.shipmentId]?.find { it.id == status.scanId }
        }
        if (scan != null) return scan

        // Otherwise, do a fetch
        val status = headStatus() ?: return null
        val shipmentId = status.shipmentId ?: return null
        val scanId = status.scanId ?: return null
        val details = shipmentsRepository.fetchShipmentAndScans(shipmentId).getOrThrow()
        scan = details.second.find { it.id == scanId }
        return scan
    }

    // Status of the current queue head, read directly from the backing flows.
    private fun headStatus(): Status? =
        _queue.value.firstOrNull()?.let { _allStatuses.value[it.id.toString()] }
}
