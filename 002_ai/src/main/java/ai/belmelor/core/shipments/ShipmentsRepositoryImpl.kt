package ai.belmelor.core.shipments

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentSharingLinks
import ai.belmelor.core.shipments.models.ShipmentTree
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The default scope uses a SupervisorJob, so one failing collector launched in init does not
 * cancel the other collectors.
 */
class ShipmentsRepositoryImpl(
    private val fortressApiService: FortressApiService,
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
     * A null source value is shown as an empty list, so this flow cannot tell "not loaded yet"
     * from "loaded, no shipments". Use hasLoadedShipments for that.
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
     * Becomes true on the first assignment to _shipments, even if that assignment is an empty
     * list. It stays false only while the value is still null.
     */
    override val hasLoadedShipments: StateFlow<Boolean> =
        _shipments
            .map { shipments -> shipments != null }
            .stateIn(
                scope = repositoryScope,
                started = SharingStarted.Eagerly,
                initialValue = false
            )

    private val _sharedShipments = MutableStateFlow<List<Shipment>>(emptyList())
    override val sharedShipments: StateFlow<List<Shipment>> = _sharedShipments.asStateFlow()

    /**
     * Recomputed from the current shared list on every read. Duplicate ids collapse into one
     * entry.
     */
    private val sharedShipmentIds: Set<String>
        get() = _sharedShipments.value.map { it.id }.toSet()

    private val _sharingLinks = MutableStateFlow(ShipmentSharingLinks())
    override val sharingLinks: StateFlow<ShipmentSharingLinks> = _sharingLinks.asStateFlow()

    private val _shipmentScans = MutableStateFlow<Map<String, List<ShipmentScan>>>(emptyMap())
    override val shipmentScans: StateFlow<Map<String, List<ShipmentScan>>> =
        _shipmentScans.asStateFlow()

    private val _shipmentEntries = MutableStateFlow<Map<String, List<ShipmentEntry>>>(emptyMap())
    override val shipmentEntries: StateFlow<Map<String, List<ShipmentEntry>>> =
        _shipmentEntries.asStateFlow()

    /**
     * Rebuilt whenever any of the five sources changes. Still-unloaded own shipments count as an
     * empty list. distinctUntilChanged drops results equal to the previous one, so subscribers are
     * not re-notified.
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

    private var pollingTreesJob: Job? = null

    // polling interval for scans that are still being processed, in milliseconds
    private val POLLING_PROCESSING_INTERVAL_MS: Long = 10_000
    // window in which scans that are still being processed get polled, in milliseconds
    private val PROCESSING_WINDOW_MS = 300_000L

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

        // This collector keeps shipmentTrees subscribed for the lifetime of repositoryScope. As a
        // result, the WhileSubscribed(5_000) stop timeout never applies while the scope is alive.
        repositoryScope.launch {
            shipmentTrees.collect { }
        }
    }

    /**
     * Each tree gets the full scans map, entries map and sharing links, not just the parts for its
     * own shipment. A shipment present in both lists yields two trees, one with isShared = false
     * and one with isShared = true.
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
                        shipmentScans = scansMap,
                        shipmentEntries = entriesMap,
                        sharingLinks = sharingLinks,
                        isShared = false
                    )

                }
            )
            addAll(
                sharedShipments.map { shipment ->
                    ShipmentTree(
                        shipment = shipment,
                        shipmentScans = scansMap,
                        shipmentEntries = entriesMap,
                        sharingLinks = sharingLinks,
                        isShared = true
                    )
                }
            )
        }
    }
}
