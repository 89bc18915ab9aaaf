/*
 * Keeps shipment state in StateFlows: own and shared shipments, sharing links, and scans and
 * entries keyed by shipment id. It merges all five into one list of ShipmentTree values, which
 * stays live while someone collects it. A polling loop on its own scope calls fetchShipmentScans
 * for the ids of every own shipment. It then picks its next wait by whether any scan is still
 * "processing" and recent. Starting the loop first cancels and replaces the previous polling job.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.common.Log
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentSharingLinks
import ai.belmelor.core.shipments.models.ShipmentTree
import kotlin.math.min
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

/**
 * The default repositoryScope pairs the dispatcher with a SupervisorJob, so one failing child
 * coroutine does not cancel its siblings.
 */
class ShipmentsRepositoryImpl(
    internal val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository,
    internal val networkMonitor: NetworkMonitor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val repositoryScope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob())
) : ShipmentsRepository {

    companion object {
        private const val TAG = "ShipmentsRepository"
    }

    private val _shipments = MutableStateFlow<List<Shipment>>(emptyList())
    override val shipments: StateFlow<List<Shipment>> = _shipments.asStateFlow()

    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
    override val sharedShipments: StateFlow<List<Shipment>> = _sharedShipments.asStateFlow()

    private val _sharingLinks = MutableStateFlow(ShipmentSharingLinks())
    override val sharingLinks: StateFlow<ShipmentSharingLinks> = _sharingLinks.asStateFlow()

    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())
    override val shipmentScans: StateFlow<Map<String, List<ShipmentScan>>> = _shipmentScans.asStateFlow()

    private val _shipmentEntries = MutableStateFlow<Map<String, List<ShipmentEntry>>>(emptyMap())
    override val shipmentEntries: StateFlow<Map<String, List<ShipmentEntry>>> = _shipmentEntries.asStateFlow()

    /**
     * Every source is a MutableStateFlow with an initial value, so combine emits at once.
     * WhileSubscribed(5000) keeps the upstream running for 5 seconds after the last collector
     * leaves. distinctUntilChanged drops a recomputed list equal to the previous one.
     */
    override val shipmentTrees: StateFlow<List<ShipmentTree>> =
        combine(
            _shipments,
            _sharedShipments,
            _sharingLinks,
            _shipmentScans,
            _shipmentEntries
        ) { shipments, sharedShipments, sharingLinks, scansMap, entriesMap ->
            transformToPreviewData(shipments, sharedShipments, sharingLinks, scansMap, entriesMap)
        }
            .distinctUntilChanged()
            .stateIn(
                scope = repositoryScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )

    /**
     * This is a separate scope from repositoryScope, so cancelling a polling job does not touch
     * the shipmentTrees sharing.
     */
    private val pollingScope = CoroutineScope(SupervisorJob() + dispatcher)

    private var pollingTreesJob: Job? = null
    /**
     * Caps the wait between polls while recent processing scans exist. The idle wait is a fixed 20
     * seconds.
     */
    private val POLLING_PROCESSING_INTERVAL_MS = 10_000L
    internal val PROCESSING_WINDOW_MS = 5 * 60 * 1000L // 5 minutes
    internal val pollingJobs = mutableMapOf<String, Deferred<Result<List<ShipmentScan>>>>()
    internal val pollingLock = Mutex()

    private fun getSharedShipmentIds(): Set<String> {
        return _sharedShipments.value.map { it.id }.toSet()
    }

    /**
     * Own shipments come first, then shared ones, each given the full scan, entry and link data
     * rather than a per-shipment slice. For example, 2 own and 1 shared shipment give 3 trees, and
     * only the third has isSharedWithMe true.
     */
    private fun transformToPreviewData(
        shipments: List<Shipment>,
        sharedShipments: List<Shipment>,
        sharingLinks: ShipmentSharingLinks,
        scansMap: Map<String, List<ShipmentScan>>,
        entriesMap: Map<String, List<ShipmentEntry>>
    ): List<ShipmentTree> {
        return buildList {
            // Add own shipments
            addAll(shipments.map { shipment ->
                ShipmentTree(
                    shipment = shipment,
                    shipmentScans = scansMap,
                    shipmentEntries = entriesMap,
                    sharingLinks = sharingLinks,
                    isSharedWithMe = false
                )
            })

            // Add shared shipments
            addAll(sharedShipments.map { shipment ->
                ShipmentTree(
                    shipment = shipment,
                    shipmentScans = scansMap,
                    shipmentEntries = entriesMap,
                    sharingLinks = sharingLinks,
                    isSharedWithMe = true
                )
            })
        }
    }

    /**
     * Expects an ISO-8601 instant that Instant.parse accepts. A null, blank or unparsable value
     * counts as outside the window.
     */
    private fun isScanCreatedInLast5Minutes(createdAt: String?): Boolean {
        if (createdAt.isNullOrBlank()) return false
        return try {
            val createdDate = Instant.parse(createdAt)
            val now = Clock.System.now().toEpochMilliseconds()
            val timeDiff = now - createdDate.toEpochMilliseconds()
            // A timestamp in the future gives a negative difference and fails. For example, 4
            // minutes ago gives 240000, which is inside 0..300000, while 6 minutes ago gives
            // 360000 and is outside.
            timeDiff in 0..PROCESSING_WINDOW_MS
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse date: $createdAt", e)
            false
        }
    }

    /**
     * Reads a single snapshot of the current scan map and pairs each matching scan with its
     * shipment id.
     */
    private fun getProcessingScans(): List<Pair<String, ShipmentScan>> {
        val processingScans = mutableListOf<Pair<String, ShipmentScan>>()
        _shipmentScans.value.forEach { (shipmentId, scans) ->
            scans.forEach { scan ->
                if (scan.status == "processing" && isScanCreatedInLast5Minutes(scan.created_at)) {
                    processingScans.add(Pair(shipmentId, scan))
                }
            }
        }
        return processingScans
    }

    /**
     * pollInterval only matters while processing scans exist, and it is capped at 10 seconds
     * there. The default 20000 becomes 10000, and a value of 5000 stays 5000.
     */
    private fun startPollingProcessingScans(pollInterval: Long = 20_000L) {
        stopPollingProcessingScans()
        pollingTreesJob = pollingScope.launch {
            while (isActive) {
                try {
                    // Only own shipments are polled; shared shipments are not included in the ids.
                    val shipmentIds = shipments.value.map { it.id }

                    // Fetch updated scans for all shipments
                    fetchShipmentScans(shipmentIds).getOrThrow()
                    Log.d(TAG, "Successfully polled ${shipments.value.size} shipments")
                    val processingScans = getProcessingScans()
                    if (processingScans.isEmpty()) {
                        delay(20_000)
                    } else {
                        val newPollInterval = min(pollInterval, POLLING_PROCESSING_INTERVAL_MS)
                        delay(newPollInterval)
                    }

                } catch (e: Exception) {
                    // Cancelling the job makes delay throw a CancellationException, which this
                    // catch also receives. With isActive false, the catch skips the log and the
                    // extra wait, and the while condition ends the loop. A failed fetch instead
                    // reaches here through getOrThrow and retries after 20 seconds.
                    if (isActive) {
                        Log.w(TAG, "Error during polling: ${e.message}", e)
                        delay(20_000)
                    }
                }
            }
        }
    }

    /**
     * Cancellation is cooperative, so the old loop stops only at its next suspension point.
     * Clearing the field lets the next start launch a fresh job.
     */
    private fun stopPollingProcessingScans() {
        pollingTreesJob?.cancel()
        pollingTreesJob = null
        Log.d(TAG, "Stopped polling for processing scans")
    }

}
