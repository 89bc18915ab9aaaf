/*
 * Caches the user's shipments, the shipments shared with them, sharing links, and per-shipment
 * scans and entries in state flows, and loads that cache through FortressApiService. The fetch
 * methods write server results into the private mutable flows, and mutations change the cache only
 * after the server call succeeds. Whenever any of the five sources changes, shipmentTrees rebuilds
 * the combined tree list from them. Most write calls first fetch the user profile, and some also
 * fetch the organization, to fill the creator, updater or organization ids. Two kinds of polling
 * run in pollingScope: one loop that refreshes the scans of every own shipment, and one
 * deduplicated poll per shipment that runs until none of its scans is processing.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.api.models.BarcodeItemRO
import ai.belmelor.core.api.models.CreateShipmentBaseRequest
import ai.belmelor.core.api.models.CreateShipmentRequest
import ai.belmelor.core.api.models.CreateShipmentScanRequest
import ai.belmelor.core.api.models.CreateShipmentWithMetadataRequest
import ai.belmelor.core.api.models.InternalUpdateShipmentScanRequest
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.ShipmentScanTypeRO
import ai.belmelor.core.api.models.UpdateShipmentMetadataRequest
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.api.models.UpdateShipmentScanManualDimensionsRequest
import ai.belmelor.core.api.models.UpdateShipmentScanType
import ai.belmelor.core.api.models.UpdateShipmentScanUserDimensionsRequest
import ai.belmelor.core.api.models.UpdateShipmentScanWeightRequest
import ai.belmelor.core.api.models.toInternal
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.api.models.toShipmentScan
import ai.belmelor.core.api.models.toShipmentSharing
import ai.belmelor.core.api.models.toShipmentWithSharing
import ai.belmelor.core.api.models.toStorageObject
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentEntryStatus
import ai.belmelor.core.shipments.models.ShipmentEntryType
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.ShipmentSharing
import ai.belmelor.core.shipments.models.ShipmentSharingLinks
import ai.belmelor.core.shipments.models.ShipmentStorageEntry
import ai.belmelor.core.shipments.models.ShipmentTree
import ai.belmelor.core.shipments.models.ShipmentWithSharing
import ai.belmelor.core.shipments.models.StorageObject
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The default repositoryScope uses a SupervisorJob, so a failing child coroutine does not cancel
 * the eagerly started state flows that share the scope.
 */
class ShipmentsRepositoryImpl(
    internal val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository,
    private val networkMonitor: NetworkMonitor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val repositoryScope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob()),
) : ShipmentsRepository {
    companion object {
        private const val TAG = "ShipmentsRepository"
    }

    // null until the shipments have been loaded for the first time
    internal val _shipments = MutableStateFlow<List<Shipment>?>(null)
    /**
     * Started eagerly so that value can be read synchronously at any time, as the polling loop
     * does with shipments.value. Before the first load, the null cache reads as an empty list.
     */
    override val shipments: StateFlow<List<Shipment>> =
        _shipments
            .map { it ?: emptyList() }
            .stateIn(
                scope = repositoryScope,
                started = SharingStarted.Eagerly,
                initialValue = emptyList()
            )
    /**
     * Becomes true once _shipments holds any list, even an empty one. It turns false again when
     * clearShipments sets the cache back to null.
     */
    override val hasLoadedShipments: StateFlow<Boolean> =
        _shipments
            .map { shipments -> shipments != null }
            .stateIn(
                scope = repositoryScope,
                started = SharingStarted.Eagerly,
                initialValue = false
            )

    /**
     * Never null. Each full fetch replaces it wholesale with the server's
     * shared_with_user_shipments list.
     */
    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
    override val sharedShipments: StateFlow<List<Shipment>> = _sharedShipments.asStateFlow()

    private val sharedShipmentIds: Set<String>
        get() = _sharedShipments.value.map { it.id }.toSet()

    /**
     * Holds two independent lists. fetchSharingLinksSharedWithMe replaces sharedWithMe,
     * fetchSharingLinksCreatedByMe replaces sharedByMe, and shareShipment appends to sharedByMe.
     */
    internal val _sharingLinks = MutableStateFlow(ShipmentSharingLinks())
    override val sharingLinks: StateFlow<ShipmentSharingLinks> = _sharingLinks.asStateFlow()

    /**
     * Keyed by shipment id. Fetches merge into this map with +, so shipments that are missing from
     * a response keep their previously cached scans.
     */
    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())
    override val shipmentScans: StateFlow<Map<String, List<ShipmentScan>>> =
        _shipmentScans.asStateFlow()

    /**
     * Keyed by shipment id. fetchMostRecentShipmentEntries replaces whole lists per key, while
     * updateShipmentEntriesState merges new entries into the existing list.
     */
    private val _shipmentEntries = MutableStateFlow<Map<String, List<ShipmentEntry>>>(emptyMap())
    override val shipmentEntries: StateFlow<Map<String, List<ShipmentEntry>>> =
        _shipmentEntries.asStateFlow()

    /**
     * Any emission from one of the five sources rebuilds the entire tree list.
     * distinctUntilChanged drops a rebuild that equals the previous list, so subscribers are not
     * notified of unchanged data.
     */
    override val shipmentTrees: StateFlow<List<ShipmentTree>> = combine(
        _shipments,
        _sharedShipments,
        _sharingLinks,
        _shipmentScans,
        _shipmentEntries
    ) { shipments, sharedShipments, sharingLinks, scansMap, entriesMap ->
        transformToPreviewData(
            shipments ?: emptyList(),
            sharedShipments,
            sharingLinks,
            scansMap,
            entriesMap
        )
    }
        .distinctUntilChanged()
        .stateIn(
            scope = repositoryScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList()
        )

    // scope for the polling started by this repository
    private val pollingScope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Holds the single whole-list polling loop. startPollingProcessingScans cancels the current
     * one before it launches another.
     */
    private var pollingTreesJob: Job? = null

    // polling interval for scans that are still being processed, in milliseconds
    private val POLLING_PROCESSING_INTERVAL_MS: Long = 10_000
    // window in which scans that are still being processed get polled, in milliseconds
    private val PROCESSING_WINDOW_MS = 300_000L

    /**
     * Maps a shipment id to the shared in-flight poll for that shipment. Reads and writes happen
     * only under pollingLock.
     */
    private val pollingJobs = mutableMapOf<String, Deferred<Result<List<ShipmentScan>>>>()
    private val pollingLock = Mutex()

    init {
        // keep the shipment flows collected for the lifetime of the repository scope
        repositoryScope.launch {
            shipments.collect { }
        }

        repositoryScope.launch {
            shipmentScans.collect { }
        }

        repositoryScope.launch {
            shipmentEntries.collect { }
        }

        // shipmentTrees is shared with WhileSubscribed(5_000). This permanent collector keeps its
        // upstream combine running, so the value stays current even when no outside subscriber is
        // attached.
        repositoryScope.launch {
            shipmentTrees.collect { }
        }
    }

    /**
     * Each ShipmentTree receives the full scan, entry and sharing maps rather than only its own
     * slice. For example, 2 own shipments and 1 shared shipment give 3 trees: the first two have
     * isShared false and the last has isShared true. A shipment that appears in both lists gets
     * two trees.
     */
    private fun transformToPreviewData(
        shipments: List<Shipment>,
        sharedShipments: List<Shipment>,
        sharingLinks: ShipmentSharingLinks,
        scansMap: Map<String, List<ShipmentScan>>,
        entriesMap: Map<String, List<ShipmentEntry>>
    ): List<ShipmentTree> {
        // own shipments first, then the shipments shared with the user
        return buildList {
            addAll(
                shipments.map { shipment ->
                    ShipmentTree(
                        shipment = shipment,
                        scansMap = scansMap,
                        entriesMap = entriesMap,
                        sharingLinks = sharingLinks,
                        isShared = false
                    )

                }
            )
            addAll(
                sharedShipments.map { shipment ->
                    ShipmentTree(
                        shipment = shipment,
                        scansMap = scansMap,
                        entriesMap = entriesMap,
                        sharingLinks = sharingLinks,
                        isShared = true
                    )
                }
            )
        }
    }

    /**
     * Checks if a scan was created within the last 5 minutes
     */
    private fun isScanCreatedInLast5Minutes(createdAt: String?): Boolean {
        // Null, empty or whitespace-only timestamps are never treated as recent.
        if (createdAt.isNullOrBlank()) return false

        return try {
            // The timestamp must be ISO-8601 text. Any other format throws here and is handled by
            // the catch as not recent.
            val createdDate = Instant.parse(createdAt)
            val now = Clock.System.now().toEpochMilliseconds()
            val timeDiff = now - createdDate.toEpochMilliseconds()
            // The window runs from 0 to 300000 ms inclusive. A scan created 4 minutes ago gives
            // 240000 and counts as recent, while one created 6 minutes ago gives 360000 and does
            // not. A timestamp in the future gives a negative difference and is rejected.
            timeDiff in 0..PROCESSING_WINDOW_MS
        } catch (e: Exception) {
            Log.w("ShipmentsRepository", "Failed to parse date: $createdAt", e)
            false
        }
    }

    /**
     * Collects the scans in "processing" status that were created within the last 5 minutes
     */
    private fun getProcessingScans(): List<Pair<String, ShipmentScan>> {
        // Reads one snapshot of the scan cache, which the polling loop has just refreshed before
        // calling this.
        val allScans = _shipmentScans.value
        val processingScans = mutableListOf<Pair<String, ShipmentScan>>()

        allScans.forEach { (shipmentId, scans) ->
            scans.forEach { scan ->
                if (scan.status == "processing" && isScanCreatedInLast5Minutes(scan.created_at)) {
                    processingScans.add(shipmentId to scan)
                }
            }
        }

        return processingScans
    }

    /**
     * Starts polling for processing scans
     */
    private fun startPollingProcessingScans(
        pollInterval: Long = 20000L
    ) {
        // Cancelling first guarantees at most one loop per repository, even when
        // fetchShipmentTrees is called repeatedly with a poll interval.
        stopPollingProcessingScans()

        // Runs in pollingScope rather than the caller's scope, so the loop outlives the call that
        // started it until stopPollingProcessingScans or clearShipments cancels it.
        pollingTreesJob = pollingScope.launch {
            while (isActive) {
                try {
                    // Only own shipments are polled, because shipments excludes the shared list.
                    // The fetch merges results into _shipmentScans, which getProcessingScans reads
                    // right after. getOrThrow turns a failed Result into an exception so that the
                    // catch below applies its 20-second back-off.
                    fetchShipmentScans(shipmentIds = shipments.value.map { it.id }).getOrThrow()
                    Log.d(
                        "ShipmentsRepository",
                        "Successfully polled ${shipments.value.size} shipments"
                    )

                    if (getProcessingScans().isEmpty()) {
                        // Nothing is processing, so check less often
                        delay(20000L)
                    } else {
                        // The caller's interval can only shorten the wait: 5000 stays 5000, 60000
                        // is capped to 10000.
                        delay(min(pollInterval, POLLING_PROCESSING_INTERVAL_MS))
                    }
                } catch (e: Exception) {
                    // On cancellation, delay throws CancellationException, which this catch also
                    // receives. isActive is then false, so nothing is logged, the loop condition
                    // fails, and the coroutine ends.
                    if (isActive) {
                        Log.w("ShipmentsRepository", "Error during polling: ${e.message}", e)
                        delay(20000L)
                    }
                }
            }
        }
    }

    /**
     * Stops polling for processing scans
     */
    private fun stopPollingProcessingScans() {
        // Cancellation is cooperative, so the old loop may still finish its current suspending
        // step before it stops.
        pollingTreesJob?.cancel()
        pollingTreesJob = null
        Log.d("ShipmentsRepository", "Stopped polling for processing scans")
    }

    /**
     * Polls for a specific shipment until it is processed
     *
     * @param shipmentId The ID of the shipment to poll
     * @param interval The polling interval in milliseconds
     * @return Result containing the shipment's scans or an error
     */
    override suspend fun pollShipmentTillProcessed(
        shipmentId: String,
        interval: Long
    ): Result<List<ShipmentScan>> {

        // Use a mutex to ensure we don't create duplicate polling jobs
        val deferred = pollingLock.withLock {
            // If we already have an operation running for this shipment, we reuse it
            pollingJobs.getOrPut(shipmentId) {
                // Started in pollingScope, so cancelling one caller does not cancel the shared
                // poll that other callers are awaiting. A second caller that arrives while a poll
                // is running gets the same deferred, and its interval argument is ignored.
                pollingScope.async {
                    pollShipmentTillProcessedDeferred(interval, shipmentId)
                }
            }
        }

        // Waits outside the lock, so other shipments can register their polls while this one runs.
        return deferred.await()
    }

    /**
     * Polls the shipment until it is processed, giving up after [PROCESSING_WINDOW_MS].
     * On timeout the last polling error is returned if there was one. The shipment's
     * entry in [pollingJobs] is removed on every outcome.
     */
    private suspend fun pollShipmentTillProcessedDeferred(
        interval: Long,
        shipmentId: String
    ): Result<List<ShipmentScan>> {
        // Resets to the requested interval after a successful fetch that still shows processing
        // scans, and after connectivity returns. It grows only while fetches fail.
        var currentInterval = interval
        var lastException: Exception? = null
        try {
            // The 300000 ms timeout includes the time spent waiting for the network. A null result
            // means the window expired and is turned into a failure by the elvis below.
            return withTimeoutOrNull(PROCESSING_WINDOW_MS.toDuration(DurationUnit.MILLISECONDS)) {
                while (isActive) {
                    // While offline, the poll suspends here instead of failing repeated fetches.
                    if (!networkMonitor.isConnected.value) {
                        networkMonitor.awaitConnected()
                        currentInterval = interval
                    }
                    try {
                        val scans = fetchShipmentScans(shipmentId).getOrThrow()
                        // An empty scan list also passes this check, so a shipment with no scans
                        // returns success on the first fetch.
                        if (scans.none { it.isProcessing }) return@withTimeoutOrNull Result.success(scans)
                        currentInterval = interval
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Example with interval 2000: consecutive failures wait 3000, 4500, 6750
                        // and then 10000 (10125 capped), and the wait stays at 10000 until a fetch
                        // succeeds.
                        lastException = e
                        // Back off after a failure, capped at 10 seconds
                        currentInterval = (currentInterval * 1.5).toLong().coerceAtMost(10000L)
                    }
                    delay(currentInterval.toDuration(DurationUnit.MILLISECONDS))
                }
                null
            } ?: Result.failure(
                lastException ?: Exception("Polling timed out after ${PROCESSING_WINDOW_MS}ms")
            )
        } finally {
            // Runs on success, timeout, failure and cancellation alike. Removing the entry lets
            // the next caller start a fresh poll instead of receiving this finished deferred.
            pollingLock.withLock {
                pollingJobs.remove(shipmentId)
            }
        }
    }

    /**
     * Relies on fetchShipmentTrees filling the cache. The returned trees are built from the cache
     * snapshot after that call, not from its response. Any failure, including a thrown one, is
     * returned as a failed Result.
     */
    override suspend fun fetchAllShipmentData(
        pollScansEvery: Long?,
        updatedAfter: String?,
        updatedBefore: String?
    ): Result<List<ShipmentTree>> {
        return try {
            // Now we should have valid shipment trees
            fetchShipmentTrees(pollScansEvery, updatedAfter, updatedBefore).getOrThrow()

            Result.success(
                transformToPreviewData(
                    _shipments.value ?: emptyList(),
                    _sharedShipments.value,
                    _sharingLinks.value,
                    _shipmentScans.value,
                    _shipmentEntries.value
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Fetches the shipment list, publishes it, and then emits the shipment trees chunk by chunk.
    override fun fetchShipmentTreesInPages(
        updatedAfter: String?,
        updatedBefore: String?,
        chunkSize: Int
    ): Flow<Result<List<ShipmentTree>>> = flow {
        // When the shipment list cannot be fetched, the flow emits a single failure and completes
        // without touching the cache.
        val shipmentData = fortressApiService.fetchShipments(
            updatedAfter = updatedAfter,
            updatedBefore = updatedBefore,
        ).getOrElse { error ->
            Log.w(TAG, "Fetching shipments failed: ${error.message.orEmpty()}")
            emit(Result.failure(error))
            return@flow
        }.toShipmentWithSharing()

        val myShipments = shipmentData.shipments.orEmpty()
        val sharedShipments = shipmentData.shared_with_user_shipments.orEmpty()

        Log.d(TAG, "shipment count ${myShipments.size}")
        // Both lists are published before any page loads, so shipments and hasLoadedShipments
        // update before the first tree page is emitted.
        _shipments.value = myShipments
        _sharedShipments.value = sharedShipments

        val allShipments = myShipments + sharedShipments

        // With no shipments at all, the flow emits one successful empty list so collectors still
        // get a result.
        if (allShipments.isEmpty()) {
            emit(Result.success(emptyList()))
            return@flow
        }

        // Keeps the page size between 1 and 300: 0 becomes 1, 500 becomes 300, and 50 stays 50.
        // With 120 shipments and chunkSize 50, the pages hold 50, 50 and 20 shipments, giving
        // three emissions.
        val normalizedPageSize = chunkSize.coerceIn(1, 300)
        // Computed once from the shared list and passed to every page so each page can tell shared
        // shipments from own ones.
        val sharedIds = sharedShipments.map(Shipment::id).toSet()

        allShipments
            .chunked(normalizedPageSize)
            .forEach { shipmentsPage ->
                val result: Result<List<ShipmentTree>> = try {
                    val shipmentIds: List<String> = shipmentsPage.map(Shipment::id)
                    // The coroutineScope confines any coroutines the page starts. An exception
                    // from one page becomes a failure for that page only, and later pages are
                    // still loaded.
                    coroutineScope {
                        ShipmentTreePage(
                            repository = this@ShipmentsRepositoryImpl,
                            shipmentPage = shipmentsPage,
                            shipmentIds = shipmentIds,
                            sharedShipmentIds = sharedIds,
                        ).load()
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "Failed to fetch shipment tree page: ${error.message}")
                    Result.failure(error)
                }
                // Emits exactly one Result per page, in the same order as the shipment list.
                emit(result)
            }
    }.flowOn(dispatcher)

    /**
     * Replaces both shipment caches with the server lists, then loads scans and most recent
     * entries for all of them, and optionally starts the polling loop. It returns the raw server
     * response, not the trees.
     */
    override suspend fun fetchShipmentTrees(
        pollScansEvery: Long?,
        updatedAfter: String?,
        updatedBefore: String?,
    ): Result<ShipmentWithSharing> {
        return try {
            val response = fortressApiService.fetchShipments(
                updatedAfter = updatedAfter,
                updatedBefore = updatedBefore,
            ).getOrThrow().toShipmentWithSharing()

            val myShipments = response.shipments ?: emptyList()
            val sharedShipments = response.shared_with_user_shipments ?: emptyList()
            
            Log.d("ShipmentsRepository","shipment count ${myShipments.size}")

            _shipments.value = myShipments
            _sharedShipments.value = sharedShipments

            // Combine both lists for tree loading
            val allShipments = myShipments + sharedShipments
            // No scans or entries are requested when the user has no shipments.
            if (allShipments.isNotEmpty()) {
                withContext(dispatcher) {
                    coroutineScope {
                        // loadShipmentTrees only logs its failures, so this method can still
                        // succeed when scans or entries failed to load.
                        allShipments.map { it.id }.loadShipmentTrees()
                    }
                }
            }

            // The loop starts only after the initial data is loaded. Restarting cancels the
            // previous loop, while a null argument leaves any running loop untouched.
            pollScansEvery?.let { startPollingProcessingScans(it) }

            Result.success(response)
        } catch (e: Exception) {
            Log.w("ShipmentsRepository","Fetching shipments failed: ${e.message ?: ""}")
            Result.failure(e)
        }
    }

    /**
     * Loads the scans and most recent entries of the given shipments at the same time. Failures
     * come back as Result values, so one fetch failing does not cancel the other; they are only
     * logged and not passed to the caller.
     */
    private suspend fun List<String>.loadShipmentTrees() {
        coroutineScope {
            // Both fetches run concurrently. Each one catches its own exceptions and returns a
            // Result, so neither failure cancels the sibling or this scope.
            val scansDeffered = async { fetchShipmentScans(this@loadShipmentTrees) }
            val containersDeffered = async { fetchMostRecentShipmentEntries(this@loadShipmentTrees) }

            val results = awaitAll(scansDeffered, containersDeffered)

            results.forEach { result ->
                if (result.isFailure) {
                    val e = result.exceptionOrNull()
                    Log.w("ShipmentsRepository", "Failed to fetch additional data: ${e?.message}")
                }
            }
        }
    }

    /**
     * Uses the profile id as both creator and owner fields of the request. Non-null metadata
     * selects the request type that carries it as a JSON object.
     */
    override suspend fun createShipment(
        title: String,
        metadata: Map<String, Any>?
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val payload: CreateShipmentRequest = metadata?.let { data ->
                CreateShipmentWithMetadataRequest(title, profile.id, profile.id, data.toJsonObject())
            } ?: CreateShipmentBaseRequest(title, profile.id, profile.id)

            val shipmentDto = fortressApiService.createShipment(payload).getOrThrow()
            val shipment = shipmentDto.toShipment()

            // Upserts the created shipment: it replaces a cached shipment with the same id, or
            // appends it. If nothing was loaded yet, the list becomes just this shipment, which
            // also makes hasLoadedShipments true.
            _shipments.update { shipments ->
                val current = shipments ?: emptyList()
                if (current.any { it.id == shipment.id }) {
                    current.map { if (it.id == shipment.id) shipment else it }
                } else {
                    current + shipment
                }
            }
            
            Result.success(shipment)
        } catch (e: Exception) {
            // The message is replaced by the user-facing text from formatApiError, and the
            // original exception is kept as the cause.
            Result.failure(Exception(formatApiError(e), e))
        }
    }

    // Shipment scan operations
    override suspend fun createShipmentScan(
        shipmentId: String,
        title: String,
        dimensions: Dimensions?,
        weight: Float?,
        freightClass: String?,
        locationData: LocationData?,
        notes: String?,
        userNotes: String?,
        status: String?,
        scanType: ShipmentScanType
    ): Result<ShipmentScan> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val organisationId = organizationRepository.fetchOrganization().getOrThrow().id

            // The creation time is set on the device as an ISO-8601 string from the system clock.
            val createdAt = Clock.System.now().toString()

            // The length of dimensions is sent as depth, and coordinates are narrowed to Float.
            // The scan type value is uppercased before lookup, so a lowercase value matches the
            // enum constant of the same name.
            val request = CreateShipmentScanRequest(
                organizationId = organisationId,
                shipmentId = shipmentId,
                title = title,
                width = dimensions?.width,
                height = dimensions?.height,
                depth = dimensions?.length,
                weight = weight,
                freightClass = freightClass,
                latitude = locationData?.latitude?.toFloat(),
                longitude = locationData?.longitude?.toFloat(),
                notes = notes,
                userNotes = userNotes,
                status = status,
                // Unknown scan types fall back to UNKNOWN
                scanType = runCatching { ShipmentScanTypeRO.valueOf(scanType.value.uppercase()) }
                    .getOrDefault(ShipmentScanTypeRO.UNKNOWN).value,
                createdAt = createdAt,
                updatedById = profile.id,
                createdById = profile.id
            )

            val scanRO = fortressApiService.createShipmentScan(request).getOrThrow()
            val newScan = scanRO.toShipmentScan()
            // Appends the new scan to its shipment's cached list, starting a list if the shipment
            // had none. No existing scan is replaced.
            _shipmentScans.update { currentScans ->
                val shipmentScanList = currentScans[shipmentId] ?: emptyList()
                currentScans + (shipmentId to (shipmentScanList + newScan))
            }
            Result.success(newScan)
        } catch (e: Exception) {
            Result.failure(Exception(formatApiError(e) + ": Failed to create scan.", e))
        }
    }

    /**
     * Queues server-side processing of the snapshot archive. The computed dimensions are only
     * logged and not cached, and the validation issues are only logged too. Success is reported as
     * true, and any failure is passed back after the progress callback announces the local
     * fallback.
     */
    override suspend fun processCloudDimensions(
        snapshotZipData: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?,
        validation: SnapshotValidation
    ): Result<Boolean> {
        return try {
            progressCallback?.invoke("Uploading point clouds for processing...")
            val computedDimensions = fortressApiService
                .queueProcessingJob(shipmentId, shipmentScanId, snapshotZipData)
                .getOrThrow()
            validation.issues.forEach { issue ->
                Log.d("ShipmentsRepository", "Validation issue: ${issue.type} - ${issue.message}")
            }
            Log.d(
                "ShipmentsRepository",
                "Received cloud dimensions: $computedDimensions"
            )

            progressCallback?.invoke("Received computed dimensions from cloud processing")
            Result.success(true)
        } catch (exception: Exception) {
            progressCallback?.invoke("Cloud processing failed, using local dimensions")
            Log.w("ShipmentsRepository", "Snapshot processing failed: ${exception.message}")
            Result.failure(exception)
        }
    }

    /**
     * Only barcodes whose isStrong flag is set are uploaded. The server returns the updated
     * shipment, which replaces the cached one.
     */
    override suspend fun uploadBarcodes(
        barcodeData: List<BaseBarcode>,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<Shipment> {
        try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()

            // Filter to only confirmed barcodes
            val confirmedBarcodes = barcodeData.filter { it.isStrong }

            // This check runs after the profile fetch, so a missing profile fails first even when
            // there are no strong barcodes.
            if (confirmedBarcodes.isEmpty()) {
                Log.d(TAG, "No confirmed barcodes to upload")
                return Result.failure(Exception("No confirmed barcodes to upload"))
            }

            progressCallback?.invoke("Updating barcode data... (${confirmedBarcodes.size} barcodes)")

            // Group barcodes by their text value
            val barcodesDto = mutableMapOf<String, List<BarcodeItemRO>>()

            // Groups by barcode text: two strong reads of the same text produce one key holding
            // two BarcodeItemRO items, both tagged with shipmentScanId.
            for (barcode in confirmedBarcodes) {
                val existingList = barcodesDto[barcode.text] ?: emptyList()
                val newList = existingList + BarcodeItemRO(
                    barcodeData = barcode,
                    scanId = shipmentScanId
                )
                barcodesDto[barcode.text] = newList

                Log.d(
                    TAG,
                    "Preparing barcode: ${barcode.text} (${barcode.type.displayName}, confidence: ${barcode.maxConfidence}, count: ${barcode.recognitionCount})"
                )
            }

            // Upload the grouped barcodes for the shipment
            val response =
                fortressApiService.updateShipmentBarcodes(shipmentId, profile.id, barcodesDto)
            val updatedShipmentDto = response.getOrThrow()
            val updatedShipment = updatedShipmentDto.toShipment()

            // Update our StateFlow with the response
            _shipments.update { prev ->
                prev?.map { if (shipmentId == it.id) updatedShipment else it }
                    ?: listOf(updatedShipment)
            }

            Log.d(TAG, "Successfully uploaded ${confirmedBarcodes.size} barcodes")
            progressCallback?.invoke("Barcode data updated successfully")

            return Result.success(updatedShipment)

        } catch (e: Exception) {
            Log.w(TAG, "Barcode upload error: ${e.message}")
            progressCallback?.invoke("Warning: Barcode upload failed")
            return Result.failure(e)
        }
    }


    /**
     * Uploads the single image through uploadImages with MANUAL_UPLOAD status. uploadImages
     * already merges the entry on success, and the second merge here still leaves one copy because
     * entries are deduplicated by id.
     */
    override suspend fun uploadUserImage(
        image: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<ShipmentStorageEntry> {
        val firstResult = uploadImages(
            images = listOf(image),
            shipmentId = shipmentId,
            shipmentScanId = shipmentScanId,
            status = ShipmentEntryStatus.MANUAL_UPLOAD,
            progressCallback = progressCallback
        ).firstOrNull()

        if (firstResult != null) {
            if (firstResult.isSuccess) {
                val storageEntry = firstResult.getOrThrow()
                updateShipmentEntriesState(listOf(storageEntry.entry))
            }
            return firstResult
        } else {
            // Reached only when uploadImages returns no results for the one image.
            return Result.failure(Exception("Failed to fetch image response."))
        }
    }

    /**
     * Profile or organization failures are thrown to the caller instead of being returned as
     * Results. After that, the returned list has one Result per image, in input order.
     */
    override suspend fun uploadImages(
        images: List<ByteArray>,
        shipmentId: String,
        shipmentScanId: String,
        status: ShipmentEntryStatus?,
        progressCallback: ((String) -> Unit)?
    ): List<Result<ShipmentStorageEntry>> {
        // Fetch user profile and organization; failures here abort the whole batch
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()
        val organization = organizationRepository.fetchOrganization().getOrThrow()
        val results = mutableListOf<Result<ShipmentStorageEntry>>()

        images.forEachIndexed { index, imageData ->
            val fileName = "$index.jpg"

            // Uploads run one after another, so progress messages count up in order.
            try {
                // Update progress message (per-file)
                progressCallback?.invoke("Uploading image ${index + 1}/${images.size}...")

                // Upload image to server
                val result = fortressApiService.uploadShipmentEntry(
                    organizationId = organization.id,
                    shipmentId = shipmentId,
                    shipmentScanId = shipmentScanId,
                    fileName = fileName,
                    data = imageData,
                    type = ShipmentEntryType.JPG,
                    status = status,
                    createdById = userProfile.id
                ).mapCatching { storageWithEntry ->
                    ShipmentStorageEntry(
                        entry = storageWithEntry.second.toShipmentEntry(),
                        storageObject = storageWithEntry.first.toStorageObject()
                    )
                }

                // Each successful upload is merged into the entry cache immediately, before the
                // next image starts.
                result.onSuccess {
                    updateShipmentEntriesState(listOf(it.entry))
                }

                // Failed results are added too, for tracking
                results.add(result)
            } catch (e: Exception) {
                // Per-file error handling: continue with remaining images
                results.add(
                    Result.failure(e)
                )
                Log.w("ShipmentsRepository", "Image upload error for $fileName: ${e.message}")
                // Continue to next image instead of failing entire batch
            }
        }

        return results
    }

    /**
     * Passes straight through to the API service without touching any cache.
     */
    override suspend fun downloadUrl(
        url: String
    ): Result<ByteArray> {
        return fortressApiService.downloadUrl(url)
    }


    override suspend fun downloadImageFile(
        storagePath: String
    ): Result<ByteArray> {
        return fortressApiService.downloadImageFile(storagePath)
    }


    override suspend fun downloadPLYFile(
        storagePath: String,
        onProgress: (suspend (Long, Long) -> Unit)?
    ): Result<ByteArray> {
        return fortressApiService.downloadPLYFile(storagePath, onProgress)
    }

    /**
     * Fetches scans for many shipments through fetchShipmentScansSeparateMaps, which yields
     * several maps. These are folded into one map. If two maps carry the same shipment id, the
     * later map's list replaces the earlier one. An empty id list returns at once without a
     * request.
     */
    override suspend fun fetchShipmentScans(shipmentIds: List<String>): Result<Map<String, List<ShipmentScan>>> {
        return try {
            if (shipmentIds.isEmpty()) {
                return Result.success(emptyMap())
            }

            val separateMaps = withContext(dispatcher) {
                fetchShipmentScansSeparateMaps(shipmentIds, this@ShipmentsRepositoryImpl)
            }
            val combinedScans =
                separateMaps.fold(mutableMapOf<String, List<ShipmentScanRO>>()) { acc, perTypeMap ->
                    acc.putAll(perTypeMap)
                    acc
                }

            val scansMap = combinedScans.mapValues { (_, scanRos) -> scanRos.map { it.toShipmentScan() } }
            // Merges into the cache, so only the fetched shipments' scan lists are replaced.
            _shipmentScans.update { it + scansMap }
            Log.d("ShipmentsRepository", "Successfully fetched shipment scans")
            Result.success(scansMap)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Replaces this shipment's whole cached scan list with the fresh one, even when the fresh list
     * is empty.
     */
    override suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScan>> {
        return try {
            val scanRos = fortressApiService.fetchShipmentScans(shipmentId).getOrThrow()
            val scans = scanRos.map { it.toShipmentScan() }
            _shipmentScans.update { it + mapOf(shipmentId to scans) }
            Result.success(scans)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches the shipment and its scans concurrently inside a coroutineScope. If either fetch
     * throws, the other is cancelled and the error comes back as a failed Result. Cancellation
     * itself is rethrown so callers still stop.
     */
    override suspend fun fetchShipmentAndScans(shipmentId: String): Result<Pair<Shipment, List<ShipmentScan>>> =
        try {
            coroutineScope {
                val shipmentsDeferred = async { fetchShipmentDeferred(this@ShipmentsRepositoryImpl, shipmentId) }
                val scansDeferred = async { fetchScansDeferred(shipmentId) }

                val shipmentsRo = shipmentsDeferred.await()
                val scansRo = scansDeferred.await()

                val shipment = shipmentsRo.toShipment()
                // Replaces the matching cached shipment. A loaded list that lacks this id is left
                // unchanged, while a never-loaded cache becomes this single shipment.
                _shipments.update {
                    it?.map { s -> if (s.id == shipmentId) shipment else s } ?: listOf(shipment)
                }

                val scans: List<ShipmentScan> = scansRo.map { it.toShipmentScan() }
                _shipmentScans.update { it + (shipmentId to scans) }

                Result.success(Pair(shipment, scans))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Fetches entries by scan id, but the cache is keyed by shipment: updateShipmentEntriesState
     * files them under the first entry's shipment_id.
     */
    override suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntry>> {
        return try {
            Result.success(
                fortressApiService.fetchShipmentEntries(shipmentScanId)
                    .getOrThrow()
                    .map { it.toShipmentEntry() }
                    .also { shipmentEntries ->
                        updateShipmentEntriesState(shipmentEntries)
                        Log.d(TAG, "Fetched ${shipmentEntries.size} shipment entries for scan id $shipmentScanId")
                    }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch shipment entries for scan id: $shipmentScanId")
            Result.failure(e)
        }
    }

    /**
     * Makes one request per shipment, asking for JPG entries. Any single failure aborts the whole
     * call and leaves the cache untouched. On success, each fetched shipment's cached list is
     * replaced with the new list rather than merged into it.
     */
    override suspend fun fetchMostRecentShipmentEntries(shipmentIds: List<String>): Result<Map<String, List<ShipmentEntry>>> {
        return try {
            if (shipmentIds.isEmpty()) {
                return Result.success(emptyMap())
            }
            var entriesMap: Map<String, List<ShipmentEntry>> = emptyMap()
            withContext(dispatcher) {
                // associateWith runs the requests one by one in id order, and each shipment's list
                // is built from the values of the returned map.
                entriesMap = shipmentIds.associateWith { shipmentId ->
                    fortressApiService.fetchMostRecentShipmentEntries(listOf(shipmentId), ShipmentEntryType.JPG.value)
                        .getOrThrow()
                        .values.map { it.toShipmentEntry() }
                }
            }
            _shipmentEntries.update { currentMap ->
                currentMap + entriesMap
            }
            Result.success(entriesMap)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Records the user's quality approval for a scan by merging it into [currentMetadata]
     * and updating the scan.
     */
    override suspend fun updateShipmentScanQualityApprovedByUser(
        scanId: String,
        approved: Boolean,
        currentMetadata: Map<String, Any?>
    ): Result<ShipmentScan> {
        // The approval flag is merged over the existing metadata, overwriting any earlier value
        // under this key.
        val approvalKey = "approved_scan_quality"
        val mergedMetadata = currentMetadata.toMutableMap().apply {
            put(approvalKey, approved)
        }
        // updateShipmentScan already updates the cached scan on success, so this second update
        // writes the same scan again.
        return updateShipmentScan(scanId, mergedMetadata).onSuccess { updatedScan ->
            updateShipmentScanState(updatedScan)
        }
    }

    override suspend fun updateShipmentScanReviewed(
        scanId: String,
        shipmentId: String,
        reviewed: Boolean,
        approved: Boolean,
        currentMetadata: Map<String, Any?>,
        disapprovalReasons: List<String>?
    ): Result<ShipmentScan> {
        val reviewedKey = "reviewed"
        val approvalKey = "approved_scan_quality"
        val reasonsKey = "disapproval_reasons"
        // Reasons are added only when the scan is not approved and the reason list is non-empty. A
        // reasons value already present in currentMetadata is kept otherwise: approving a scan
        // whose metadata held reasons leaves them in the map.
        val mergedMetadata = currentMetadata.toMutableMap().apply {
            put(reviewedKey, reviewed)
            put(approvalKey, approved)
            if (!approved) {
                if (!disapprovalReasons.isNullOrEmpty())
                    put(reasonsKey, disapprovalReasons)
            }
        }
        return updateShipmentScan(scanId, mergedMetadata).onSuccess { updatedScan ->
            updateShipmentScanState(updatedScan)
        }
    }

    /**
     * Maps raw exception text to user-facing messages, case-insensitively. The first matching
     * branch wins: "Request timeout" gives the network message, "Unauthorized" contains "auth" and
     * gives the sign-in message, and unmatched text is returned as it is.
     */
    private fun formatApiError(exception: Exception): String {
        val message = exception.message ?: "Unknown error occurred"

        return when {
            message.contains("serialization", ignoreCase = true) ||
            message.contains("Fields", ignoreCase = true) ->
                "Failed to process server response. Please try again."
            message.contains("network", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) ->
                "Network error. Please check your connection and try again."
            message.contains("auth", ignoreCase = true) ->
                "Authentication expired. Please sign in again."
            else -> message
        }
    }

    /**
     * A failed profile fetch is thrown from here rather than returned as a Result. The update is
     * sent as the full metadata JSON object.
     */
    override suspend fun updateShipmentScan(
        shipmentScanId: String,
        metadata: Map<String, Any?>
    ): Result<ShipmentScan> {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        val requestBody = ai.belmelor.core.api.models.UpdateShipmentScanRequest(
            updatedById = profile.id,
            metadata = metadata.toJsonObject()
        )
        return fortressApiService.updateShipmentScan(shipmentScanId, requestBody)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

    override suspend fun updateShipmentScan(
        shipmentScanId: String,
        request: ShipmentsRepository.UpdateShipmentScanRequest
    ): Result<ShipmentScan> {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        // The profile id is added to the body as updated_by_id. Because the right-hand map wins in
        // +, it overrides any updated_by_id the caller supplied.
        val jsonRequest: InternalUpdateShipmentScanRequest = ShipmentsRepository.UpdateShipmentScanRequest(
            request.body + mapOf("updated_by_id" to profile.id)
        ).toInternal()
        return fortressApiService.updateShipmentScan(shipmentScanId, jsonRequest)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

    override suspend fun updateShipmentScanManualDimensions(
        shipmentScanId: String,
        dimensions: Dimensions
    ): Result<ShipmentScan> {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        // Example: in meters, width 0.8 and length 1.2 are sent as depth 1.2 and width 0.8, and
        // height passes through unchanged.
        val meters = dimensions.inchesToMeters()
        // The longer horizontal side is sent as depth, the shorter one as width.
        val requestBody = UpdateShipmentScanManualDimensionsRequest(
            updatedById = profile.id,
            manualDepth = max(meters.width, meters.length),
            manualHeight = meters.height,
            manualWidth = min(meters.width, meters.length)
        )

        return fortressApiService.updateShipmentScan(shipmentScanId, requestBody)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

    override suspend fun updateShipmentScanWeight(
        shipmentScanId: String,
        weight: Float?
    ): Result<ShipmentScan> {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        val requestBody = UpdateShipmentScanWeightRequest(
            updatedById = profile.id,
            weight = weight
        )

        return fortressApiService.updateShipmentScan(shipmentScanId, requestBody)
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }
    }

    override suspend fun updateShipmentScanUserDimensions(
        shipmentScanId: String,
        dimensions: Dimensions,
        newCenter: Point3
    ): Result<ShipmentScan> {
        // Unlike the manual-dimension update, the values are sent without unit conversion, and the
        // new center point is passed through as given.
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()

        // The longer horizontal side is sent as the depth, the shorter one as the width
        val result = fortressApiService.updateShipmentScan(
            shipmentScanId,
            UpdateShipmentScanUserDimensionsRequest(
                updatedById = userProfile.id,
                user_depth = max(dimensions.width, dimensions.length),
                user_height = dimensions.height,
                user_width = min(dimensions.width, dimensions.length),
                user_center = newCenter
            ) as UpdateShipmentScanBaseRequest
        )
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }

        return result
    }

    override suspend fun updateShipmentScanType(
        scanId: String,
        scanType: ShipmentScanType
    ): Result<ShipmentScan> {
        val userProfile = profileRepository.fetchUserProfile().getOrThrow()

        // The scan type is sent as its enum name in lowercase, whereas createShipmentScan looks it
        // up by the uppercased value.
        val result = fortressApiService.updateShipmentScan(
            scanId,
            UpdateShipmentScanType(
                updatedById = userProfile.id,
                scanType = scanType.name.lowercase()
            ) as UpdateShipmentScanBaseRequest
        )
            .mapCatching { it.toShipmentScan() }
            .onSuccess { updateShipmentScanState(it) }

        return result
    }

    /**
     * Uploads a file to storage under the user's organization. The entry cache is not updated
     * here.
     */
    suspend fun uploadImageFile(
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType
    ): Result<StorageObject> {
        val organizationId = organizationRepository.fetchOrganization().getOrThrow().id
        return fortressApiService.uploadShipmentEntryFile(
            organizationId, shipmentScanId, fileName, data, type
        ).map { it.toStorageObject() }
    }

    /**
     * Creates the entry on the server only. The returned entry is not merged into the entry cache,
     * and cancellation is rethrown instead of being wrapped.
     */
    override suspend fun createPickTicketShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String
    ): Result<ShipmentEntry> {
        return try {
            val user = profileRepository.fetchUserProfile().getOrThrow()

            val shipmentEntry =
                fortressApiService.createPickTicketShipmentEntry(
                    shipmentId = shipmentId,
                    shipmentScanId = shipmentScanId,
                    jobId = jobId,
                    fileName = fileName,
                    createdById = user.id)
                    .mapCatching { it.toShipmentEntry() }
                    .onSuccess { }
            shipmentEntry
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(Exception(formatApiError(e), e))
        }
    }

    /**
     * On success, the renamed shipment replaces the cached one. Errors are wrapped with the
     * formatApiError message and the original exception as the cause.
     */
    override suspend fun renameShipment(
        shipmentId: String,
        newTitle: String
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val result = fortressApiService.renameShipment(
                shipmentId,
                profile.id,
                newTitle
            ).mapCatching { it.toShipment() }
            result
                .onSuccess { updatedShipment ->
                    // With no list loaded yet, the renamed shipment becomes the whole list
                    _shipments.update {
                        it?.map { s ->
                            if (s.id == shipmentId) updatedShipment else s
                        } ?: listOf(updatedShipment)
                    }
                }
            result
        } catch (e: Exception) {
            val msg = formatApiError(e)
            Result.failure(Exception(msg, e))
        }
    }

    /**
     * Sends the metadata as a JSON object through patchShipment and replaces the cached shipment
     * on success. A never-loaded cache becomes an empty list here. Errors are wrapped with the
     * original exception as the cause rather than a formatted message.
     */
    override suspend fun updateShipmentMetadata(
        shipmentId: String,
        metadata: Map<String, Any?>
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val request = UpdateShipmentMetadataRequest(
                profile.id,
                metadata.toJsonObject()
            )
            val result = fortressApiService.patchShipment(
                shipmentId,
                request,
                "Shipment Metadata Update"
            ).mapCatching { it.toShipment() }
            result
                .onSuccess { updatedShipment ->
                    _shipments.update {
                        it?.map { s ->
                            if (s.id == updatedShipment.id) updatedShipment else s
                        } ?: emptyList()
                    }
                    Log.d(
                        "ShipmentsRepository",
                        "Updated shipment local metadata: ${
                            _shipments.value?.firstOrNull {
                                it.id == shipmentId
                            }?.metadata
                        }"
                    )
                }
            result
        } catch (e: Exception) {
            Result.failure(Exception(e))
        }
    }

    /**
     * On success, the shipment is removed from the cached own list for both archive and unarchive.
     */
    private suspend fun archiveShipment(
        shipmentId: String,
        archived: Boolean
    ): Result<Shipment> {
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val result = fortressApiService.archiveShipment(
                shipmentId, profile.id, archived
            ).mapCatching { it.toShipment() }
            result
                .onSuccess {
                    _shipments.update {
                        it?.filter { s -> s.id != shipmentId } ?: emptyList()
                    }
                }
            result
        } catch (e: Exception) {
            val msg = formatApiError(e)
            Result.failure(Exception(msg, e))
        }
    }

    // Shipment Sharing
    override suspend fun fetchSharingLinksSharedWithMe(): Result<List<ShipmentSharing>> {
        // Replaces only the sharedWithMe list, and only when every record converts successfully.
        return try {
            val response = fortressApiService.fetchShipmentSharedWithMeRecords()
            val links = response.mapCatching { list -> list.map { it.toShipmentSharing() } }
            if (links.isSuccess) {
                _sharingLinks.update { it.copy(sharedWithMe = links.getOrThrow()) }
            }
            links
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Archive Shipment
    override suspend fun archiveShipment(shipmentId: String): Result<Shipment> {
        return archiveShipment(shipmentId, archived = true)
    }

    override suspend fun unarchiveShipment(shipmentId: String): Result<Shipment> {
        return archiveShipment(shipmentId, archived = false)
    }

    /**
     * Archives one shipment at a time, and each call fetches the profile again. Successes are
     * already removed from the cache, even when the overall Result fails. Example: 3 ids with one
     * failure give "Archived 2 shipments successfully, but 1 failed: <id>: <message>".
     */
    override suspend fun archiveShipments(shipmentIds: List<String>): Result<List<Shipment>> {
        val archivedShipments = mutableListOf<Shipment>()
        val failures = mutableListOf<String>()

        return try {
            // An empty list succeeds without fetching the profile.
            if (shipmentIds.isEmpty())
                return Result.success(emptyList<Shipment>())
            val profile = profileRepository.fetchUserProfile().getOrThrow()


            withContext(dispatcher) {
                // Archive each shipment, collecting successes and failure messages
                shipmentIds.forEach { shipmentId ->
                    archiveShipment(shipmentId, archived = true)
                        .onSuccess { archivedShipments.add(it) }
                        .onFailure { failures.add("$shipmentId: ${it.message}") }
                }
            }

            if (failures.isNotEmpty()) {
                val errorMessage =
                    if (archivedShipments.isNotEmpty()) {
                        "Archived ${archivedShipments.size} shipments successfully, but ${failures.size} failed: " +
                                failures.joinToString("; ")
                    } else {
                        "Failed to archive all shipments: " + failures.joinToString("; ")
                    }
                Result.failure(Exception(errorMessage))
            } else {
                Result.success(archivedShipments)
            }
        } catch (e: Exception) {
            Result.failure(Exception(formatApiError(e), e))
        }
    }

    // Archive ShipmentScan
    override suspend fun archiveShipmentScan(shipmentScanId: String): Result<ShipmentScan> {
        // The archived scan replaces its cached copy, so it stays in the scan cache with the
        // server's updated fields.
        return try {
            val profile = profileRepository.fetchUserProfile().getOrThrow()
            val response = fortressApiService.archiveShipmentScan(shipmentScanId, profile.id)
            val result = response.map { it.toShipmentScan() }
            if (result.isSuccess) {
                updateShipmentScanState(result.getOrThrow())
                Log.d("ShipmentsRepository", "Successfully archived shipment scan")
            }
            result
        } catch (e: Exception) {
            Log.w("ShipmentsRepository", "Failed to archive shipment scan: $e")
            Result.failure(e)
        }
    }

    /**
     * Replaces only the sharedByMe list with the converted records.
     */
    override suspend fun fetchSharingLinksCreatedByMe(): Result<List<ShipmentSharing>> {
        return try {
            val sharingRecordsResponse = fortressApiService.fetchShipmentSharedRecords()
            sharingRecordsResponse.mapCatching { sharingRecords ->
                sharingRecords.map { it.toShipmentSharing() }
            }.onSuccess { sharingLinks ->
                _sharingLinks.update {
                    it.copy(sharedByMe = sharingLinks)
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Appends the new link to sharedByMe without checking for an existing link to the same
     * recipient.
     */
    override suspend fun shareShipment(
        shipmentId: String,
        recipientEmail: String,
        expiration: String?
    ) = try {
        val profile = profileRepository.fetchUserProfile().getOrThrow()
        fortressApiService.createShipmentSharingRecord(
            profile.id, shipmentId, recipientEmail, expiration
        ).mapCatching { it.toShipmentSharing() }
            .onSuccess {  newLink ->
                _sharingLinks.update { links ->
                    links.copy(
                       sharedByMe = links.sharedByMe + newLink
                    )
                }
            }
    } catch (e: Exception) {
        Log.d("ShipmentsRepository", "Failed to create shipment sharing record.")
        Result.failure(e)
    }


    /**
     * Stops the whole-list polling loop and resets the cache, so hasLoadedShipments becomes false.
     * Sharing links and any per-shipment polls started by pollShipmentTillProcessed are left as
     * they are.
     */
    override fun clearShipments() {
        stopPollingProcessingScans()
        _shipments.value = null
        _sharedShipments.value = emptyList()
        _shipmentScans.value = emptyMap()
        _shipmentEntries.value = emptyMap()
    }

    /**
     * Replaces the cached scan with the same id in the scans of its shipment,
     * or stores the scan as the only one if the shipment has no cached scans.
     */
    private fun updateShipmentScanState(updatedScan: ShipmentScan) {
        // If the shipment has cached scans but none with this id, the list is left as it was and
        // the scan is not added.
        _shipmentScans.update { scans ->
            val mutableMap = scans.toMutableMap()
            mutableMap[updatedScan.shipment_id] =
                mutableMap[updatedScan.shipment_id]?.map { currentScan ->
                    if (currentScan.id == updatedScan.id) updatedScan else currentScan
                } ?: listOf(updatedScan)
            mutableMap
        }
    }

    /**
     * Merges the given entries into the cached entries of their shipment
     * (taken from the first entry), keeping one entry per id and sorting
     * them in descending order.
     */
    private fun updateShipmentEntriesState(entries: List<ShipmentEntry>) {
        // An empty list, or a first entry without a shipment_id, leaves the cache unchanged.
        // Entries belonging to other shipments in the same list are still filed under the first
        // entry's shipment.
        val firstEntry = entries.firstOrNull() ?: return
        val shipmentId = firstEntry.shipment_id ?: return

        _shipmentEntries.update { oldEntries ->
            val mutableOldEntries = oldEntries.toMutableMap().apply {
                // New entries come first, so distinctBy keeps the new version of an entry whose id
                // is already cached. The merged list is then ordered by created_at, largest first.
                this[shipmentId] = (entries + this[shipmentId].orEmpty()).distinctBy { it.id }
                    .sortedByDescending { it.created_at }
            }
            mutableOldEntries

        }
    }
}
