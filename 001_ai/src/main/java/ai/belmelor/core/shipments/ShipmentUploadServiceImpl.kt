/*
 * Runs a single background worker that uploads queued object scans and document images one at a
 * time, in queue order, and publishes per-item progress. Queue methods append immutable Queued
 * items to a StateFlow list, and a collector started in init launches the worker whenever that
 * list becomes non-empty. The worker walks each item through ordered stages and records each stage
 * in a status map keyed by the item id. On failure it re-queues the item with its reached stage as
 * startStage, so a later attempt skips the stages already done. currentStatus joins the queue head
 * with that map, and the resume helpers read the saved shipment and scan ids from it.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.ApiService
import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.api.isNetworkError
import ai.belmelor.core.api.models.toLogEntryRequest
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.LogEntry
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Manages uploading objects and documents to remote servers for
 * shipment creation and scanning.
 */
class ShipmentUploadServiceImpl(
    private val apiService: ApiService,
    private val shipmentsRepository: ShipmentsRepository,
    private val settingsRepository: SettingsRepository,
    private val documentsRepository: DocumentsRepository,
    private val networkMonitor: NetworkMonitor,
) : ShipmentUploadService {
    /**
     * SupervisorJob keeps one failed child, such as the upload job or a collector, from cancelling
     * the scope's other coroutines; all work here runs on the IO dispatcher.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Read once at construction, so a later settings change does not alter the image window size
     * used by uploadObject.
     */
    private val maxImageUploadCount = settingsRepository.uploadImageCount

    /**
     * The head of this list is always the item being processed; the worker drops index 0 after
     * success and removeQueueItem refuses to remove the head while the job runs.
     */
    private val _queue = MutableStateFlow<MutableList<Queued>>(mutableListOf())
    override val queue: StateFlow<List<Queued>> = _queue.asStateFlow()

    /**
     * Entries are never removed here, so finished and abandoned items keep their last status for
     * the life of this service.
     */
    private val _allStatuses = MutableStateFlow<Map<String, Status>>(LinkedHashMap())
    override val allStatuses = _allStatuses.asStateFlow()

    /**
     * Written only inside the combine block, to remember the status shown before the queue became
     * empty.
     */
    private var lastStatus: CurrentStatus? = null
    /**
     * Yields the status of the queue's first item, or null when that item has no status yet. For
     * example, after the last item finishes and is dropped, the queue is empty, so the finished
     * status stays visible; a last status of WAITING_FOR_NETWORK would give null instead.
     */
    override val currentStatus = combine(_queue, _allStatuses) { queue, allStatuses ->
        val newStatus = queue.firstOrNull()?.let { firstQueueItem ->
            val queueItemStatusId = firstQueueItem.id.toString()
            allStatuses[queueItemStatusId]?.let { CurrentStatus(queueItemStatusId, it) }
        }

        // A non-null head status replaces lastStatus, so only the most recent head item's status
        // can survive the queue emptying.
        if (newStatus != null) {
            lastStatus = newStatus
            newStatus
        } else {
            // Once the queue is empty, keep showing the last status only if it finished.
            lastStatus?.takeIf { it.stage == Stage.Document.FINISHED || it.stage == Stage.Object.FINISHED }
        }
    }   .distinctUntilChanged()
        .stateIn(repositoryScope, SharingStarted.Eagerly, null)

    private var uploadJob: Job? = null

    /**
     * Both collectors run for the life of repositoryScope; nothing here cancels it.
     */
    init {
        repositoryScope.launch {
            _queue.collect {
                if (it.isNotEmpty()) {
                    // StateFlow collection is conflated, so this check runs on the latest list;
                    // the isActive guard stops a second worker from starting while one is running
                    // or waiting for items.
                    if (uploadJob?.isActive != true) {
                        startUploadJob()
                    }
                } else {
                    // The queue's initial empty value also reaches this branch, so the log history
                    // is uploaded once at start-up as well as each time the queue drains; the
                    // returned Result is ignored.
                    uploadLogLines(Log.extractHistory())
                }
            }
        }

        repositoryScope.launch {
            currentStatus.collect {
                Log.d(TAG, "Current upload status: $it")
            }
        }
    }

    override fun queueObjectUpload(
        dimensions: Dimensions?,
        weight: Float?,
        freightClass: String?,
        locationData: LocationData?,
        barcodeData: List<BaseBarcode>,
        scannerFolderId: String,
        jsonMetadata: Map<String, String>,
        validationResult: SnapshotValidation,
        shipmentId: String?,
    ): String {
        // Each Queued item gets its own id, which the caller receives as a string and can later
        // pass to removeQueueItem or use to look up allStatuses.
        val queueItem = Queued.Object(
            shipmentId = shipmentId,
            dimensions = dimensions,
            weight = weight,
            freightClass = freightClass,
            locationData = locationData,
            barcodeData = barcodeData,
            scannerFolderId = scannerFolderId,
            jsonMetadata = jsonMetadata,
            validationResult = validationResult,
        )

        // A new list is built so the StateFlow sees a value that is not equal to the old one and
        // emits it, which wakes the collector in init.
        _queue.update {
            (it + queueItem).toMutableList()
        }

        Log.d(TAG, "Added object to queue with id ${queueItem.id}")
        return queueItem.id.toString()
    }

    override fun queueDocumentUpload(
        imageData: ByteArray,
        type: ShipmentScanType.DocumentType,
        shipmentId: String?
    ): String {
        // The image bytes are held in memory inside the queue item until the upload finishes or
        // the item is dropped.
        val queueItem = Queued.Document(
            shipmentId = shipmentId,
            imageData = imageData,
            type = type,
        )

        _queue.update {
            (it + queueItem).toMutableList()
        }

        Log.d(TAG, "Added document to queue with id ${queueItem.id}")
        return queueItem.id.toString()
    }

    /**
     * Refuses removal only when the id matches the head item and the worker is active, since the
     * worker may be mid-stage on it; any other id, including an unknown one, is filtered out and
     * reports success.
     */
    override fun removeQueueItem(id: String): Result<Unit> {
        val isCurrentQueueItem = _queue.value.firstOrNull()?.id?.toString() == id
        // The job stays active while it waits for network, so a head item paused on
        // WAITING_FOR_NETWORK cannot be removed either.
        val uploadingItem = uploadJob?.isActive == true

        if (isCurrentQueueItem && uploadingItem) {
            return Result.failure(Exception("Item is already in the process of being uploaded."))
        }

        _queue.update { queue ->
            queue.filter { it.id.toString() != id }.toMutableList()
        }

        return Result.success(Unit)
    }

    /**
     * Emptying the list first means the worker finds nothing left if it resumes before the cancel
     * takes effect; the empty list also makes the init collector upload the log history.
     */
    override fun clearQueue() {
        _queue.value = mutableListOf()
        uploadJob?.cancel()
        uploadJob = null
    }

    /**
     * Each outer pass iterates a snapshot of the queue, while removals and re-queues act on the
     * live list.
     */
    private fun startUploadJob() {
        if (uploadJob?.isActive == true) return

        uploadJob = repositoryScope.launch {
            queueLoop@ while (isActive) {
                for (uploadItem in _queue.value) {
                    // Items removed from the queue after this pass began are skipped.
                    if (_queue.value.none { it.id == uploadItem.id }) continue
                    try {
                        when (uploadItem) {
                            is Queued.Object -> {
                                uploadObject(uploadItem)
                                Log.d(TAG, "Successfully uploaded object scan: ${uploadItem.id}")
                            }

                            is Queued.Document -> {
                                uploadDocument(uploadItem)
                                Log.d(TAG, "Successfully uploaded document: ${uploadItem.id}.")
                            }
                        }
                        // Drops index 0 rather than matching by id, which relies on the processed
                        // item still being the head of the live list.
                        _queue.update { it.drop(1).toMutableList() }
                    }
                    catch (e: Exception) {
                        // Read before any status update, so it holds the last stage the failed
                        // attempt reached, which becomes the retry's startStage.
                        val currentStage = _allStatuses.value[uploadItem.id.toString()]?.stage

                        Log.e(TAG, "Failed to process queue item ${uploadItem.id}: ${e.message}")
                        if (e.isNetworkError()) {
                            // On network failure, pause the queue and wait for the connection
                            // to return before trying again.
                            when (uploadItem) {
                                is Queued.Object -> updateAllStatus(
                                    id = uploadItem.id,
                                    stage = Stage.Object.WAITING_FOR_NETWORK,
                                    message = "Waiting for network...",
                                )
                                is Queued.Document -> updateDocumentStatus(
                                    id = uploadItem.id,
                                    stage = Stage.Document.WAITING_FOR_NETWORK,
                                    message = "Waiting for network...",
                                )
                            }

                            // The item keeps its attempt count and stays at the head, so a network
                            // outage does not use up a retry.
                            val newFirstItem = when (uploadItem) {
                                is Queued.Object -> uploadItem.copy(
                                    startStage = currentStage as? Stage.Object ?: uploadItem.startStage,
                                )
                                is Queued.Document -> uploadItem.copy(
                                    startStage = currentStage as? Stage.Document ?: uploadItem.startStage
                                )
                            }
                            _queue.update { queue ->
                                (listOf(newFirstItem) + queue.drop(1)).toMutableList()
                            }
                            // Suspends the whole worker, so no other queued item is tried while
                            // offline.
                            networkMonitor.awaitConnected()
                            // Restarts the outer loop so the next pass takes a fresh snapshot
                            // whose head is the updated item with its new startStage.
                            continue@queueLoop
                        }

                        // Other failures send the item to the back with attempt + 1 while attempt
                        // is below 3. For example, an item at attempt 2 returns at attempt 3; when
                        // it fails again at 3, retryItem is null and the item leaves the queue.
                        val retryItem = if (uploadItem.attempt < 3) {
                            when (uploadItem) {
                                is Queued.Object -> uploadItem.copy(
                                    attempt = uploadItem.attempt + 1,
                                    startStage = currentStage as? Stage.Object ?: uploadItem.startStage,
                                )
                                is Queued.Document -> uploadItem.copy(
                                    attempt = uploadItem.attempt + 1,
                                    startStage = currentStage as? Stage.Document ?: uploadItem.startStage
                                )
                            }
                        }   else null

                        Log.d(TAG, "Retry queue item stage: ${(retryItem as? Queued.Document)?.startStage} | currentStage: $currentStage")

                        _queue.update { queue ->
                            (queue.drop(1) + listOfNotNull(retryItem)).toMutableList()
                        }
                    }
                }
                // A pass covers the snapshot of the queue taken when it began. The job then waits
                // until the queue holds items again and starts the next pass.
                _queue.first { it.isNotEmpty() }
            }
        }
    }

    /**
     * Each stage block runs only when startStage is at or before it, so a resumed item skips
     * finished stages and recovers their results from the saved status instead.
     */
    private suspend fun uploadObject(item: Queued.Object) {
        val shipment: Shipment
        if (item.startStage <= Stage.Object.CREATE_SHIPMENT) {
            updateAllStatus(
                id = item.id,
                stage = Stage.Object.CREATE_SHIPMENT,
                message = "Creating shipment...",
            )

            // A given shipmentId is looked up only in the locally held list; if it is absent, or
            // no id was given, a new shipment titled with the current local date and time is
            // created.
            shipment = item.shipmentId
                ?.let { id ->
                    shipmentsRepository.shipments.value.firstOrNull { it.id == id }
                }.let {
                    it ?: run {
                        val title = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date())
                        shipmentsRepository.createShipment(title, null).getOrThrow()
                    }
                }
        }
        else {
            // Resuming past CREATE_SHIPMENT depends on currentStatus still reflecting this item,
            // which holds while the item is the queue head.
            shipment = loadShipmentOfCurrentStatus() ?: throw Exception("Could not fetch shipment with ID matching the tracked upload status.")
        }

        val scan: ShipmentScan
        if (item.startStage <= Stage.Object.CREATE_SCAN) {
            updateAllStatus(
                id = item.id,
                stage = Stage.Object.CREATE_SCAN,
                message = "Creating scan...",
                shipmentId = shipment.id,
            )

            // The CREATE_SCAN status update above stores shipment.id, so a later resume can find
            // the shipment through loadShipmentOfCurrentStatus.
            scan = shipmentsRepository.createShipmentScan(
                shipmentId = shipment.id,
                title = "Scan - ${Date()}",
                dimensions = item.dimensions,
                weight = item.weight,
                freightClass = item.freightClass,
                locationData = item.locationData,
                notes = "Created from Android ARCore scanning",
                status = "pending",
                scanType = ShipmentScanType.OBJECT,
            ).getOrThrow()
        }
        else {
            scan = loadScanOfCurrentStatus() ?: throw Exception("Could not fetch scan with ID matching the tracked upload status.")
        }

        val fileData: File?
        if (item.startStage <= Stage.Object.ZIPPING_FILES) {
            updateAllStatus(
                id = item.id,
                stage = Stage.Object.ZIPPING_FILES,
                message = "Zipping files...",
                scanId = scan.id,
            )

            // Save JSON metadata to the snapshot folder before zipping.
            SnapshotFiles.writeMetadata(item.scannerFolderId, item.jsonMetadata)
            // The second argument is passed as false to both zipFolder calls in this method.
            fileData = SnapshotFiles.zipFolder(item.scannerFolderId, false)
        }
        else {
            // Null means the zip step was skipped on resume; the upload stage below zips again but
            // does not rewrite the metadata.
            fileData = null
        }

        if (item.startStage <= Stage.Object.UPLOAD_PLYS) {
            updateAllStatus(
                id = item.id,
                stage = Stage.Object.UPLOAD_PLYS,
                message = "Uploading 3D data...",
            )

            // onProgress reports the repository's progress strings under the UPLOAD_PLYS stage,
            // keeping the ids that are already stored.
            val data = SnapshotFiles.readZipData(fileData ?: SnapshotFiles.zipFolder(item.scannerFolderId, false))
            shipmentsRepository.processCloudDimensions(
                fileData = data,
                shipmentId = shipment.id,
                scanId = scan.id,
                onProgress = { status -> updateAllStatus(item.id, Stage.Object.UPLOAD_PLYS, status) },
                snapshotValidationResult = item.validationResult,
            ).getOrThrow()
        }

        // Image uploads run on every attempt, including resumed ones, because no stage gates this
        // block.
        withContext(Dispatchers.IO) {
            // Upload images in parallel
            val max = maxImageUploadCount

            val files = SnapshotFiles.listUploadReadyImages(item.scannerFolderId)
            // Deferreds are created with LAZY start, so none begins until its window calls
            // start().
            files.map { file ->
                async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                    shipmentsRepository.uploadScanImage(scan.id, shipment.id, file).getOrThrow()
                    Log.d(TAG, "Uploaded image for scan ${scan.id}: ${file.name}")
                }
            }.let { uploadJobs ->
                for (i in uploadJobs.indices step max) {
                    // Windows of size max run one after another; for example, 10 files with max 4
                    // give windows 0–3, 4–7 and 8–9. max must be positive, since step rejects zero
                    // or negative values.
                    val window = uploadJobs.subList(i, (i + max).coerceAtMost(uploadJobs.size))
                    window.forEach { it.start() }
                    window.forEach { job ->
                        try {
                            job.await()
                        } catch (e: Exception) {
                            // Each await is wrapped so that a failed image is logged and the other
                            // awaits in the window still run.
                            Log.e(TAG, "Failed ${e.message}/n${e.stackTrace}")
                        }
                    }
                }
            }
        }

        // Setting FINISHED is what lets currentStatus keep showing this result after the queue
        // empties.
        updateAllStatus(
            id = item.id,
            stage = Stage.Object.FINISHED,
            message = "Upload completed successfully!",
        )
    }

    /**
     * Follows the same stage gating as uploadObject, but writes DocumentStatus so the upload job
     * id can be carried across retries.
     */
    private suspend fun uploadDocument(item: Queued.Document) {
        val shipment: Shipment
        if (item.startStage <= Stage.Document.CREATE_SHIPMENT) {
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.CREATE_SHIPMENT,
                message = "Creating shipment...",
            )

            // Unlike the object path, a shipmentId missing from the local list is fetched from the
            // server; if that fetch fails or no id was given, a new shipment is created.
            shipment = item.shipmentId
                ?.let { id -> shipmentsRepository.shipments.value.firstOrNull { it.id == id }
                    ?: shipmentsRepository.fetchShipmentAndScans(id).getOrNull()?.first
                }.let { localValue ->
                    localValue ?: run { createShellShipment() }
                }
        }
        else {
            shipment = loadShipmentOfCurrentStatus() ?: throw Exception("Could not fetch shipment with ID matching the tracked upload status.")
        }

        val scan: ShipmentScan
        if (item.startStage <= Stage.Document.CREATE_SCAN) {
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.CREATE_SCAN,
                message = "Creating scan...",
                shipmentId = shipment.id,
            )

            scan = shipmentsRepository.createShipmentScan(
                shipmentId = shipment.id,
                title = "Pick ticket scan - ${Date()}",
                dimensions = null,
                weight = null,
                freightClass = null,
                locationData = null,
                notes = "",
                status = "pending",
                scanType = item.type,
            ).getOrThrow()
        }
        else {
            scan = loadScanOfCurrentStatus() ?: throw Exception("Could not fetch scan with ID matching the tracked upload status.")
        }

        val jobId: String
        // Only a failure at or before this stage uploads the image again; later stages reuse the
        // job id stored in the status.
        if (item.startStage <= Stage.Document.UPLOAD_IMAGE) {
            Log.d(TAG, "Uploading image...")
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.UPLOAD_IMAGE,
                message = "Uploading pick ticket...",
                scanId = scan.id,
            )

            jobId = documentsRepository.uploadDocument(
                scanId = scan.id,
                file = item.imageData,
            ).getOrThrow().jobId
        }
        else {
            Log.d(TAG, "Using cached job id...")

            // The id is available only if an earlier attempt reached UPDATE_SHIPMENT, whose status
            // update saves it; otherwise this throws, and the error goes through the normal retry
            // path.
            jobId = (_allStatuses.value[item.id.toString()] as? DocumentStatus)?.uploadJobId
                    ?: throw IllegalStateException("Document upload job ID from status not saved.")
        }

        if (item.startStage <= Stage.Document.UPDATE_SHIPMENT) {
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.UPDATE_SHIPMENT,
                message = "Updating shipment...",
                uploadJobId = jobId,
            )

            val newMetadata = mapOf("pick_ticket_job_id" to jobId)
            // Existing keys are kept and the job id key is overwritten; for example, {"a":"1"}
            // becomes {"a":"1","pick_ticket_job_id":jobId}.
            val finalMetadata = shipment.metadata?.let { it + newMetadata } ?: newMetadata
            shipmentsRepository.updateShipmentMetadata(
                shipmentId = shipment.id,
                metadata = finalMetadata
            ).getOrThrow()
        }

        // Passing scanId again is harmless, since it equals the id already stored in the status.
        if (item.startStage <= Stage.Document.CREATE_ENTRY) {
            updateDocumentStatus(
                id = item.id,
                stage = Stage.Document.CREATE_ENTRY,
                message = "Creating scan entry...",
                scanId = scan.id,
            )

            shipmentsRepository.createPickTicketShipmentEntry(
                shipmentId = shipment.id,
                scanId = scan.id,
                jobId = jobId,
                filename = "pick_ticket.jpg",
            ).getOrThrow()
        }

        updateDocumentStatus(
            id = item.id,
            stage = Stage.Document.FINISHED,
            message = "Successfully uploaded document!"
        )
        Log.d(TAG, "Successfully uploaded pick ticket")
    }

    /**
     * Called without an argument in uploadDocument, so the new shipment gets null metadata there.
     */
    private suspend fun createShellShipment(
        pickTicketJobId: String? = null
    ): Shipment {
        val jobKey = "pick_ticket_job_id"
        val title = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date())
        val metadata = pickTicketJobId?.let { mapOf(jobKey to it) }
        return shipmentsRepository.createShipment(title, metadata).getOrThrow().also {
            Log.d(TAG, "Created shell shipment with id ${it.id}")
        }
    }

    /**
     * Replaces the item's entry with a BaseStatus and keeps earlier ids whenever a new id is null.
     * For example, CREATE_SCAN stores shipmentId and ZIPPING_FILES stores scanId, so both stay set
     * through FINISHED.
     */
    private fun updateAllStatus(
        id: Uuid,
        stage: Stage,
        message: String,
        shipmentId: String? = null,
        scanId: String? = null,
    ) {
        // update retries the lambda if the map changed in the meantime, so writes from the worker
        // and from onProgress callbacks are not lost.
        _allStatuses.update { statuses ->
            val existing = statuses.toMutableMap()
            val currentStatus = statuses[id.toString()]

            existing[id.toString()] = BaseStatus(
                stage = stage,
                message = message,
                shipmentId = shipmentId ?: currentStatus?.shipmentId,
                scanId = scanId ?: currentStatus?.scanId,
            )

            existing
        }
    }

    /**
     * Ids are carried over only from an existing DocumentStatus; if the entry has another Status
     * type, the earlier ids are dropped.
     */
    private fun updateDocumentStatus(
        id: Uuid,
        stage: Stage,
        message: String,
        uploadJobId: String? = null,
        shipmentId: String? = null,
        scanId: String? = null,
    ) {
        _allStatuses.update { statuses ->
            val currentStatus = statuses[id.toString()] as? DocumentStatus
            val existing = statuses.toMutableMap()

            existing[id.toString()] = DocumentStatus(
                stage = stage,
                message = message,
                shipmentId = shipmentId ?: currentStatus?.shipmentId,
                scanId = scanId ?: currentStatus?.scanId,
                uploadJobId = uploadJobId ?: currentStatus?.uploadJobId,
            )

            existing
        }
    }

    /**
     * Tries the local list first and asks the server only when it is missing; a failed fetch
     * throws, while a null shipmentId returns null and the caller throws.
     */
    private suspend fun loadShipmentOfCurrentStatus(): Shipment? {
        var shipment = currentStatus.value?.shipmentId?.let { id ->
            shipmentsRepository.shipments.value.firstOrNull {
                it.id == id
            }
        }

        // Load shipment from server
        if (shipment == null) {
            shipment = currentStatus.value?.shipmentId?.let { id ->
                shipmentsRepository.fetchShipmentAndScans(id).getOrThrow().first
            }
        }
        return shipment
    }

    /**
     * Looks in the local scans held for the saved shipment, then in the server's scans for that
     * shipment. It returns null when either id is missing or the scan is not found, and throws
     * when the fetch fails.
     */
    private suspend fun loadScanOfCurrentStatus(): ShipmentScan? {
        var scan = currentStatus.value?.let {
            shipmentsRepository.shipmentScans.value[it.shipmentId]
                ?.firstOrNull { scan -> scan.id == it.scanId }
        }

        // Load scan from server
        if (scan == null) {
            scan = currentStatus.value?.let {
                val shipmentId = it.shipmentId
                val scanId = it.scanId

                if (shipmentId != null && scanId != null) {
                    shipmentsRepository.fetchShipmentAndScans(shipmentId).getOrThrow().second.firstOrNull { scan ->
                        scan.id == scanId
                    }
                }
                else {
                    null
                }
            }
        }
        return scan
    }

    /**
     * Any exception becomes a failed Result; the caller in init ignores the result, so failed log
     * batches are not retried here.
     */
    private suspend fun uploadLogLines(logList: List<LogEntry>): Result<String> = try {
        val url = "/mobile_apps/logs/batch"
        Log.d(TAG, "Upload Log Lines Batch: $url")

        val body = logList.map { log -> log.toLogEntryRequest() }
        // The body is a list built from the extracted history, one request entry per log line.
        apiService.post(url, body, String::class).onSuccess { logResponse ->
            Log.d(TAG, "Uploaded Log Lines: $logResponse")
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    companion object {
        private const val TAG = "ShipmentUploadService"
    }
}
