/*
 * Builds and exposes the SDK's single entry point. A builder collects an API key, optional
 * SharedPreferences and plugins, and buildInternal then fills a lazy dependency graph with service
 * recipes, lets each plugin add its own, checks that a session repository exists and stores the
 * new object as the process-wide instance. Constructing the object resolves every core service
 * from the graph at once, so a missing or circular recipe fails during build rather than later.
 * The capture methods create per-run session objects on a shared IO coroutine scope and pass
 * callbacks to the scanner or document activity through their static setDeps before starting that
 * activity.
 */
package ai.belmelor.core

import ai.belmelor.core.about.AboutRepository
import ai.belmelor.core.about.AboutRepositoryImpl
import ai.belmelor.core.api.ApiService
import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.FortressApiServiceImpl
import ai.belmelor.core.auth.ApiKeySessionRepository
import ai.belmelor.core.auth.SessionRepository
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.documents.DocumentsRepositoryImpl
import ai.belmelor.core.files.BaseFiles
import ai.belmelor.core.files.JPGFiles
import ai.belmelor.core.ntep.EventLogsService
import ai.belmelor.core.ntep.EventLogsServiceImpl
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.organization.OrganizationRepositoryImpl
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.profile.ProfileRepositoryImpl
import ai.belmelor.core.scanning.ARCoreScanner
import ai.belmelor.core.settings.DebugSettings
import ai.belmelor.core.settings.DebugSettingsImpl
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.settings.SettingsRepositoryImpl
import ai.belmelor.core.shared_preferences.InMemorySharedPreferences
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentUploadServiceImpl
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.ShipmentsRepositoryImpl
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.ParsedDocument
import ai.belmelor.core.shipments.models.ShipmentTree
import ai.belmelor.core.ui.document_capture.DocumentCaptureActivity
import ai.belmelor.core.ui.manual_dimensions.ManualDimensionsDialog
import ai.belmelor.core.ui.scanner.ScanActivity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import java.util.Date

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * BelmelorSdk is the main class for interacting with the Belmelor SDK.
 * It should be initialized once via the BelmelorSdk builder.
 */
class BelmelorSdk private constructor(
    /**
     * A DependencyGraph holds all the services and dependencies used by the BelmelorSdk.
     */
    private val graph: DependencyGraph,
    /**
     * A pluginRegistry maps plugin keys to their corresponding classes;
     * it's used for retrieving plugin instances.
     */
    private val pluginRegistry: Map<String, KClass<*>>,
) : Belmelor {

    // Dependency graph for services and other dependencies
    class DependencyGraph : Belmelor.DependencyGraph {
        /**
         * Maps each type to its factory. A factory runs only on the first get for its type, so the
         * order in which dependent types are registered does not matter. Calling register again
         * for the same type overwrites the earlier recipe.
         */
        private val recipes = mutableMapOf<KClass<*>, (Belmelor.DependencyGraph) -> Any>()
        /**
         * Cache of built objects keyed by the requested type. Once a type is filled, later get
         * calls return the same object without rerunning the factory.
         */
        private val instances = mutableMapOf<KClass<*>, Any?>()
        /**
         * Types whose factory is running right now. The set keeps insertion order, so the cycle
         * message lists the chain in the order the types were entered.
         */
        private val loadingNodes = mutableSetOf<KClass<*>>()

        /**
         * The cast erases T so factories of any type fit in one map; get casts the result back to
         * the requested type.
         */
        override fun <T : Any> register(type: KClass<T>, factory: (Belmelor.DependencyGraph) -> T) {
            @Suppress("UNCHECKED_CAST")
            recipes[type] = factory as (Belmelor.DependencyGraph) -> Any
        }

        /**
         * Checks only for a recipe, not for a built object, so it never runs a factory.
         */
        override fun contains(type: KClass<*>): Boolean {
            return recipes.containsKey(type)
        }

        /**
         * Returns the cached object if there is one. Otherwise it marks the type as loading, runs
         * its factory with this graph so the factory can resolve its own dependencies, and caches
         * the result. Example: if A's factory gets B and B's factory gets A, the second request
         * for A finds A in loadingNodes and throws with the chain A -> B -> A.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : Any> get(type: KClass<T>): T {
            (instances[type] as T?)?.let { return it }

            if (type in loadingNodes) {
                val cycle = (loadingNodes.joinToString(" -> ") + " -> ${type.simpleName}")
                throw IllegalStateException("Circular dependency detected: $cycle")
            }

            // A type with no recipe throws here, before anything is marked as loading.
            val factory = recipes[type] as ((Belmelor.DependencyGraph) -> T?)?
                ?: throw IllegalStateException("No recipe for ${type.simpleName}")

            // Marking before the call is what lets a nested get for the same type detect the
            // cycle.
            loadingNodes.add(type)
            val instance = try {
                factory(this)
            } finally {
                // The finally removes the mark even when the factory throws, so a later retry is
                // not reported as circular. Nothing is cached for a failed factory.
                loadingNodes.remove(type)
            }

            instances[type] = instance
            return instance as T
        }

        /**
         * Any exception from get becomes null, whether it comes from a missing recipe, a cycle or
         * a failing factory.
         */
        override fun <T : Any> getOrNull(type: KClass<T>): T? {
            return try {
                get(type)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The interface recipe asks the graph for the implementation type. Both keys therefore
         * hold the same object, built once under the implementation's key.
         */
        override fun <Interface : Any, Impl : Interface> bindInterface(interfaceType: KClass<Interface>, implType: KClass<Impl>) {
            register(interfaceType) { graph: Belmelor.DependencyGraph -> graph.get(implType) }
        }
    }

    companion object {

        /**
         * Log tag that the capture sessions below also use.
         */
        const val TAG = "BelmelorSdk"

        /**
         * Set only at the end of buildInternal, after construction succeeds; a later successful
         * build replaces it.
         */
        internal var _instance: BelmelorSdk? = null

        /**
         * Returns the existing SDK instance or throws if none exists.
         */
        fun getInstance(): BelmelorSdk {
            // Throws until a build has completed.
            return _instance ?: throw IllegalStateException("Belmelor SDK has not been initialized. Use Belmelor.builder to build an instance first.")
        }

        /**
         * One Builder object shared through the companion; buildInternal reads its fields.
         */
        val builder = Builder()

        /**
         * Registers all built-in recipes, then runs plugins, then verifies auth, and only then
         * constructs the SDK. The constructor resolves services, so every recipe must be in place
         * before it runs.
         */
        private fun buildInternal(builder: Builder): BelmelorSdk {
            val graph = DependencyGraph()

            // User-injected dependencies
            graph.register<SharedPreferences>(SharedPreferences::class) { builder.sharedPreferences ?: InMemorySharedPreferences() }

            // API Services
            graph.register<FortressApiService>(FortressApiService::class) { FortressApiServiceImpl() }
            // ApiService resolves to the same FortressApiService object that the repositories
            // below receive.
            graph.bindInterface(ApiService::class, FortressApiService::class)

            // Domain Services
            graph.register<SettingsRepository>(SettingsRepository::class) { graph ->
                SettingsRepositoryImpl(graph.get(SharedPreferences::class))
            }

            // Without an API key, no SessionRepository recipe is added here. It must then come
            // from a plugin, which the check after the plugin loop enforces.
            builder.apiKey?.let { apiKey ->
                graph.register<SessionRepository>(SessionRepository::class) { graph ->
                    ApiKeySessionRepository(apiKey, graph.get(FortressApiService::class))
                }
            }

            graph.register<ProfileRepository>(ProfileRepository::class) { graph ->
                ProfileRepositoryImpl(graph.get(FortressApiService::class))
            }

            graph.register<OrganizationRepository>(OrganizationRepository::class) { graph ->
                OrganizationRepositoryImpl(graph.get(FortressApiService::class), graph.get(ProfileRepository::class))
            }

            graph.register<ShipmentsRepository>(ShipmentsRepository::class) { graph ->
                ShipmentsRepositoryImpl(
                    graph.get(FortressApiService::class),
                    graph.get(ProfileRepository::class),
                    graph.get(OrganizationRepository::class)
                )
            }

            // Its DocumentsRepository recipe is registered just below. This works because
            // factories run only when get is called, after all registrations.
            graph.register<ShipmentUploadService>(ShipmentUploadService::class) { graph ->
                ShipmentUploadServiceImpl(
                    graph.get(ShipmentsRepository::class),
                    graph.get(SettingsRepository::class),
                    graph.get(ProfileRepository::class),
                    graph.get(DocumentsRepository::class)
                )
            }

            graph.register<DocumentsRepository>(DocumentsRepository::class) { graph ->
                DocumentsRepositoryImpl(graph.get(FortressApiService::class))
            }

            // Unlike the other factories, this one takes nothing from the graph.
            graph.register<EventLogsService>(EventLogsService::class) { _ -> EventLogsServiceImpl() }
            graph.register<AboutRepository>(AboutRepository::class) { graph ->
                AboutRepositoryImpl(graph.get(EventLogsService::class))
            }

            // Apply config plugins that set up dependencies and return their Instances
            val pluginRegistry = mutableMapOf<String, KClass<*>>()
            // Plugins run after the built-in recipes, so a plugin that registers a type already
            // listed above replaces that recipe. Each plugin's key is mapped to its instanceClass,
            // which getPlugin later resolves through the graph.
            for (p in builder.pendingPlugins) {
                @Suppress("UNCHECKED_CAST")
                val pending = p as Builder.PendingPlugin<Any>
                pending.plugin.setup(graph, pending.configure)
                pluginRegistry[p.plugin.key] = p.plugin.instanceClass
            }

            // Ensure Auth was initialized, otherwise throw an error
            if (!graph.contains(SessionRepository::class)) {
                // Throwing here leaves _instance unchanged, so any earlier instance stays
                // reachable.
                throw IllegalStateException("Auth must be initialized with the useApiKey config function or with the belmelor-auth plugin.")
            }

            // The property initializers below call graph.get for each service during this
            // constructor call.
            val instance = BelmelorSdk(
                graph = graph,
                pluginRegistry = pluginRegistry,
            )
            return instance.also {
                _instance = it
            }
        }
    }

    /**
     * The SupervisorJob keeps one failed coroutine, such as a failed manual-dimension save, from
     * cancelling the others that share this scope.
     */
    private val sdkScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Session
    internal val session : SessionRepository = graph.get(SessionRepository::class)

    // Settings
    override val settings: SettingsRepository = graph.get(SettingsRepository::class)

    // Profile
    override val profile: ProfileRepository = graph.get(ProfileRepository::class)

    // Organization
    override val organization: OrganizationRepository = graph.get(OrganizationRepository::class)

    // Shipments
    override val shipments: ShipmentsRepository = graph.get(ShipmentsRepository::class)

    // Documents
    override val documents: DocumentsRepository = graph.get(DocumentsRepository::class)

    // Shipment upload
    override val uploadService : ShipmentUploadService = graph.get(ShipmentUploadService::class)

    // About
    override val about: AboutRepository = graph.get(AboutRepository::class)

    /**
     * Recomputed on every read. It looks up the plugin registered under the DebugSettings key and
     * wraps its instance, or falls back to default settings when no such plugin is registered.
     */
    internal val debugSettings : DebugSettings get() {
        val arData = this.getPlugin<Any>("DebugSettings")
        return if (arData != null) {
            DebugSettingsImpl(arData)
        } else {
            DebugSettingsImpl()
        }
    }

    /**
     * Only collects configuration; nothing is built until build is called.
     */
    class Builder : Belmelor.Builder {
        // Builder state
        internal var apiKey: String? = null

        // Dependencies
        internal var sharedPreferences: SharedPreferences? = null

        /**
         * Pairs a plugin with its configure block until buildInternal passes both to the plugin's
         * setup.
         */
        data class PendingPlugin<C : Any>(val plugin: BelmelorPlugin<C>, val configure: C.() -> Unit)
        internal val pendingPlugins: MutableList<PendingPlugin<*>> = mutableListOf()

        // Dependencies
        override fun sharedPreferences(preferences: SharedPreferences) = apply {
            this.sharedPreferences = preferences
        }

        // Auth config
        override fun apiKey(key: String): Builder = apply {
            this.apiKey = key
        }

        // Plugins
        override fun <C: Any> plugin(plugin: BelmelorPlugin<C>, configure: (C) -> Unit) = apply {
            pendingPlugins.add(PendingPlugin(plugin, configure))
        }

        // Build
        override fun build() {
            // Checks up front that auth will be available, either through an API key or through a
            // plugin whose key is BelmelorAuth. buildInternal still checks that a
            // SessionRepository recipe actually exists.
            if (apiKey == null) {
                val hasAuthPlugin = pendingPlugins.any { it.plugin.key == "BelmelorAuth" }
                if (!hasAuthPlugin) {
                    throw IllegalStateException("You must call .apiKey() or .belmelorAuth() before .build()")
                }
            }
            // Nothing is returned here; callers reach the built object through getInstance.
            buildInternal(this)
        }
    }

    /**
     * Returns the plugin instance registered under the given key, or null if none exists.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T: Any> getPlugin(key: String): T? {
        // An unknown key gives null, but a known key whose class has no recipe makes graph.get
        // throw.
        val instanceClass = pluginRegistry[key] ?: return null
        // as? yields null rather than throwing when the instance is not a T.
        return graph.get(instanceClass) as? T
    }

    /**
     * Tracks one document-capture run: the image the user took and the parsed documents that the
     * upload service reports.
     */
    private class DocumentCaptureSessionImpl(
        private val uploadService : ShipmentUploadService,
        private val shipmentsRepository : ShipmentsRepository,
        private val scope: CoroutineScope,
        private val uploadShipmentId: String?
    ) : Belmelor.DocumentCaptureSession {

        internal val _documentCaptured = MutableStateFlow<List<Belmelor.Image>>(emptyList())
        internal val _documentProcessed = MutableStateFlow<List<ParsedDocument>>(emptyList())

        override val documentCaptured: StateFlow<List<Belmelor.Image>> = _documentCaptured.asStateFlow()
        override val documentProcessed: StateFlow<List<ParsedDocument>> = _documentProcessed.asStateFlow()

        /**
         * With a shipment id, the existing shipment and its scans are fetched on the scope and
         * loaded as the upload state; if the fetch fails, the upload data is reset instead.
         * Without an id, the reset happens synchronously before the constructor returns.
         */
        init {
            if (uploadShipmentId != null) {
                scope.launch {
                    try {
                        val (shipment, scans) = shipmentsRepository.fetchShipmentAndScans(uploadShipmentId).getOrThrow()
                        val tree = ShipmentTree(shipment, scans)
                        uploadService.setUploadState(tree)
                    } catch (e: Exception) {
                        Log.d(TAG, "Failed to load shipment tree: $e")
                        uploadService.resetUploadData()
                    }
                }
            } else {
                uploadService.resetUploadData()
            }

            // Runs for as long as the scope lives and upserts each successful parse result by
            // document id. Example: with [doc1] held, a result for doc1 replaces it in place and
            // the list stays at one item, while a result for doc2 makes it [doc1, doc2].
            scope.launch {
                uploadService.documentJob.collect { result ->
                    when (result) {
                        is ShipmentUploadService.ParseDocumentResult.Succeeded -> {
                            val updatedDoc = result.document
                            _documentProcessed.update { currentList ->
                                if (currentList.any { it.id == updatedDoc.id }) {
                                    currentList.map { if (it.id == updatedDoc.id) updatedDoc else it }
                                } else {
                                    currentList + updatedDoc
                                }
                            }
                        }
                        is ShipmentUploadService.ParseDocumentResult.Failed -> {
                            // Logged, not thrown: the scope has no handler, so a throw would crash the app.
                            Log.e(TAG, "Unable to process uploaded document")
                        }
                    }
                }
            }
        }

        /**
         * timestamp is in epoch milliseconds and is the value recorded in onBeforeCapture.
         */
        fun uploadImage(byteArray: ByteArray, timestamp: Long) {
            // Replaces the list rather than appending to it, so documentCaptured always holds only
            // the latest image.
            _documentCaptured.update {
                listOf(
                    Belmelor.DocumentCapture.ImageBytes(
                        data = byteArray,
                        capturedAt = Date(timestamp)
                    )
                )
            }
            // The upload starts after the flow update, so observers see the captured image first.
            uploadService.uploadPickTicketImage(byteArray)
        }
    }

    /**
     * Tracks one object-scan run: a raw capture as each scan finishes, and processed captures once
     * upload results arrive.
     */
    private class ObjectCaptureSessionImpl(
        private val uploadService: ShipmentUploadService,
        private val shipmentsRepository: ShipmentsRepository,
        private val scope: CoroutineScope,
        private val uploadShipmentId: String? = null
    ) : Belmelor.ObjectCaptureSession {
        private val _capturesRaw = MutableStateFlow<List<Belmelor.ObjectCapture.Raw>>(emptyList())
        private val _capturesProcessed = MutableStateFlow<List<Belmelor.ObjectCapture.Processed>>(emptyList())
        override val capturesRaw: StateFlow<List<Belmelor.ObjectCapture.Raw>> = _capturesRaw.asStateFlow()
        /**
         * Exposes the upload service's shared message flow directly instead of a per-session copy.
         */
        override val uploadStatus: StateFlow<String> = uploadService.currentProcessingMessage
        override val capturesProcessed: StateFlow<List<Belmelor.ObjectCapture.Processed>> = _capturesProcessed.asStateFlow()
        // Initialize tracking structures
        private val scanIdToRawData = mutableMapOf<String, Belmelor.ObjectCapture.Raw>()
        private val previousStatuses = mutableMapOf<String, String>()
        private var monitoringJob: Job? = null

        init {
            // Loads the shipment the same way the document session does: fetch and load, reset on
            // failure, or reset at once when no id is given.
            if (uploadShipmentId != null) {
                scope.launch {
                    try {
                        val (shipment, scans) = shipmentsRepository.fetchShipmentAndScans(uploadShipmentId).getOrThrow()
                        val tree = ShipmentTree(shipment, scans)
                        uploadService.setUploadState(tree)
                    } catch (e: Exception) {
                        Log.d(TAG, "Failed to load shipment tree: $e")
                        uploadService.resetUploadData()
                    }
                }
            } else {
                uploadService.resetUploadData()
            }
        }

        /**
         * Appends one raw capture per finished scan. Images come from the scan's folder and are
         * trimmed by JPGFiles to at most maxImages. The start and finish times are epoch
         * milliseconds turned into Dates.
         */
        fun emitRawCapture(scanFolderId: String, scannerData: ARCoreScanner.ScanResult, maxImages: Int) {
            _capturesRaw.update {
                val belmelorScannerData = Belmelor.ObjectCapture.Raw(
                    sessionId = scanFolderId,
                    barcodes = scannerData.barcodes,
                    location = scannerData.metadata.location,
                    images = JPGFiles.filterToUploadImages(
                        JPGFiles.getScannerFolderFiles(scanFolderId),
                        maxImages = maxImages
                    ).map {
                        Belmelor.ObjectCapture.ImageFile(file = it)
                    },
                    startedAt = Date(scannerData.startedAt),
                    finishedAt = Date(scannerData.finishedAt)
                )
                // Appending keeps the raw captures in the order the scans finished.
                it + belmelorScannerData
            }
        }

        /**
         * Needs the raw capture that emitRawCapture emitted for the same folder id; without it,
         * this throws before launching anything. It then watches the upload result flow and
         * ignores every value that is not Finished.
         */
        fun observeAndEmitProcessedCapture(scanFolderId: String, uploadSession: StateFlow<ShipmentUploadService.UploadScannerResult>) {
            val raw = _capturesRaw.value.firstOrNull { it.sessionId == scanFolderId }
                ?: throw Exception("The scanFolderId must match the sessionId for an existing raw capture.")
            scope.launch {
                uploadSession.collect { result ->
                    val completedResult = result as? ShipmentUploadService.UploadScannerResult.Finished ?: return@collect
                    val status = objectCaptureStatus(completedResult)
                    // Only results whose status is the requires-review status and that carry an ML
                    // result are added; all other finished results are dropped.
                    if (status == Belmelor.ObjectCapture.StatusRequiresReview.status) {
                        val mlResult = completedResult.mlResult
                        if (mlResult != null) {
                            _capturesProcessed.update {
                                // A missing product type or bounding-box description becomes an
                                // empty string, not null.
                                val belmelorMlResult = Belmelor.ObjectCapture.Processed(
                                    raw = raw,
                                    status = status,
                                    productType = completedResult.shipmentScan.productType ?: "",
                                    quantity = completedResult.mlResult?.boundingBoxDescription ?: "",
                                    belmelorResult = completedResult
                                )
                                    it + belmelorMlResult
                            }
                        }
                    }
                }
            }
        }

        private fun startMonitoringLoop() {
            monitoringJob = scope.launch {
                uploadService.scans.collect { scans ->
                    val activeScans = scans.filter { scan ->
                        scanIdToRawData[scan.id] != null
                    }

                    // Update status and process completed scans
                    for (scan in activeScans) {
                        val currentStatus = scan.status ?: ""
                        val previousStatus = previousStatuses[scan.id]

                        // Record a changed status
                        if (previousStatus != currentStatus) {
                            previousStatuses[scan.id] = currentStatus

                            // If the scan is completed (status != "scan"), process it
                            if (currentStatus != "scan") {
                                try {
                                    val processedResult = Belmelor.ObjectCapture.Processed.from(scan)
                                    if (processedResult != null) {
                                        _capturesProcessed.update {
                                            it + processedResult
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error processing completed scan ${scan.id}: ${e.message}", e)
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Lets one object serve as both session kinds by forwarding each flow to the matching inner
     * session.
     */
    private class CaptureActivitiesSessionImpl(
        private val docImpl: DocumentCaptureSessionImpl,
        private val objImpl: ObjectCaptureSessionImpl
    ) : Belmelor.CaptureActivitiesSession, Belmelor.DocumentCaptureSession, Belmelor.ObjectCaptureSession {
        override val documentCaptured           get() = docImpl.documentCaptured
        override val documentProcessed          get() = docImpl.documentProcessed
        override val uploadStatus               get() = objImpl.uploadStatus
        override val capturesRaw                get() = objImpl.capturesRaw
        override val capturesProcessed          get() = objImpl.capturesProcessed
    }

    /**
     * Sets DocumentCaptureActivity's static dependencies. This must run before the activity
     * starts, so that the activity reads these callbacks.
     */
    private fun setUpDocumentCapture(session : DocumentCaptureSessionImpl, config: Belmelor.DocumentCaptureConfig) {
        // Shared by two callbacks: onBeforeCapture records the time and onCapture sends it, so the
        // image is dated from when capture began. If onCapture ran without onBeforeCapture, the
        // date would be epoch zero.
        var captureTimestamp = 0L
        // Example: a titlesNoun of Label gives "Review Label", "Align Label" and "Keep the label
        // within the square".
        val title = "Review ${config.titlesNoun}"
        val reviewTitle = title
        val tutorialTitle = "Align ${config.titlesNoun}"
        val message = "Keep the ${config.titlesNoun.lowercase()} within the square"

        // In onCapture, the image is handed to the session before config.onFinish runs, so the
        // finish callback already sees it in documentCaptured.
        DocumentCaptureActivity.setDeps(
            DocumentCaptureActivity.Companion.Dependencies(
                title = reviewTitle,
                tutorialTitle = tutorialTitle,
                tutorialMessage = message,
                onBack = {},
                onBeforeCapture = { captureTimestamp = System.currentTimeMillis() },
                onCapture = { byteArray ->
                    session.uploadImage(byteArray, captureTimestamp)
                    config.onFinish()
                }
            )
        )
    }

    /**
     * Sets ScanActivity's static dependencies from the config, the settings and the debug
     * settings. Each lambda reads the upload service when it is called, not when it is set.
     */
    private fun setUpObjectCapture(context: Context, session : ObjectCaptureSessionImpl, config: Belmelor.ObjectCaptureConfig) {
        Log.d("BelmelorSample", "debugSettings.arcoreSessionMp4Path ${debugSettings.arcoreSessionMp4Path}")
        // The shipment-number prompt shows when no shipment is loaded or the loaded one is still
        // titled shell. onDone reorders the scanner dimensions as z, x, y into Dimensions, starts
        // the upload and emits the raw capture. Only when processed results were requested does it
        // also watch the upload result.
        ScanActivity.setDeps(ScanActivity.Companion.Dependencies(
            shouldShowShipmentNumber = {
                val shipment = uploadService.shipment.value
                shipment == null || shipment.title == "shell"
            },
            showWeightInput = config.showWeightInput,
            updateShipmentTitle = { title ->
                uploadService.updateShipmentTitle(title)
            },
            onBack = {
                config.onFinish()
            },
            onDone = { context, scannerData, scanFolderId, validationResult ->
                val uploadableDimensions = scannerData.metadata.dimensions?.let { d -> Dimensions(d.z, d.x, d.y) }
                val uploadableWeight = scannerData.metadata.weight
                val uploadableFreightClass = scannerData.metadata.freightClass
                val uploadableLocation = scannerData.metadata.location
                val uploadableBarcodes = scannerData.barcodes

                val uploadSession = uploadService.uploadScannerData(context = context,
                    dimensions = uploadableDimensions,
                    weight = uploadableWeight,
                    freightClass = uploadableFreightClass,
                    location = uploadableLocation,
                    barcodes = uploadableBarcodes,
                    sessionId = scanFolderId,
                    jsonData = mapOf("tappedPoint" to scannerData.jsonData.tappedPoint.toString(),
                        "palletCount" to scannerData.jsonData.palletCount.toString()),
                    validationResult = validationResult,
                    shouldFetchProcessedResults = config.fetchProcessedResults)
                Log.d("BelmelorSample", "Upload started in SDK")
                session.emitRawCapture(scanFolderId, scannerData, settings.uploadImageCount)
                if (config.fetchProcessedResults) {
                    // Must come after emitRawCapture above, because it looks up the raw capture by
                    // this folder id and throws when it is absent.
                    session.observeAndEmitProcessedCapture(scanFolderId, uploadSession)
                }
            },
            onCancelScanning = {
                uploadService.discardShipment()
            },
            arCoreMp4Path = debugSettings.arcoreSessionMp4Path,
            shouldRecordSession = debugSettings.recordArcoreSessions,
            onSaveManualDimensions = if (settings.promptManualDimensions) {
                { dimensions ->
                    val scan = uploadService.scans.value.lastOrNull()
                    // The dialog's dimensions are saved against the most recent scan in the upload
                    // service. With no scan, or a scan without an id, nothing is saved and only a
                    // log line is written.
                    val id = scan?.id
                    if (scan != null && id != null) {
                        saveManualDimensions(id, dimensions)
                    } else {
                        Log.d("BelmelorSDK", "No scan found to update manual dimensions for.")
                    }
                }
            } else {
                // Null when the promptManualDimensions setting is off.
                null
            },
        )
        )
    }

    /**
     * Order matters: the launcher is configured, file storage is initialised, the session is
     * created and the activity's dependencies are set, all before the activity starts, so the
     * activity finds its callbacks in place. The returned session's flows start empty.
     */
    override fun startDocumentCaptureActivity(context: Context, configure: Belmelor.DocumentCaptureLauncher.() -> Unit): Belmelor.DocumentCaptureSession {
        // Create the DocumentCaptureLauncher and pass it to configure before starting the Activity
        val launcher = Belmelor.DocumentCaptureLauncher().apply { configure() }
        BaseFiles.init(context)
        val docSession = DocumentCaptureSessionImpl(uploadService, shipments, sdkScope, launcher.uploadShipmentId)
        setUpDocumentCapture(docSession, launcher)
        val documentActivity = Intent(context, DocumentCaptureActivity::class.java)
        // Android requires NEW_TASK when starting an activity from a context that is not an
        // activity, such as the application context.
        documentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(documentActivity)
        return docSession
    }

    /**
     * Follows the same sequence as document capture, but for ScanActivity with an object session.
     */
    override fun startObjectCaptureActivity(context: Context, configure: Belmelor.ObjectCaptureLauncher.() -> Unit): Belmelor.ObjectCaptureSession {
        // Create the ObjectCaptureLauncher and pass it to configure before starting the Activity
        val launcher = Belmelor.ObjectCaptureLauncher().apply { configure() }
        BaseFiles.init(context)
        val objectSession = ObjectCaptureSessionImpl(
            uploadService = uploadService,
            shipmentsRepository = shipments,
            scope = sdkScope,
            uploadShipmentId = launcher.uploadShipmentId
        )
        setUpObjectCapture(context, objectSession, launcher)
        val scannerIntent = Intent(context, ScanActivity::class.java)
        scannerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(scannerIntent)
        return objectSession
    }

    /**
     * Runs document capture first and then chains into object scanning.
     */
    override fun startCaptureActivities(context: Context, configure: Belmelor.CaptureActivitiesLauncher.() -> Unit): Belmelor.CaptureActivitiesSession {
        // Create and configure the CaptureActivitiesLauncher
        val launcher = Belmelor.CaptureActivitiesLauncher().apply { configure() }

        // Wrap the user's onDocumentCaptureFinish callback with the ScanActivity launch
        val originalFinish = launcher.onDocumentCaptureFinish
        // The caller's callback runs first; ScanActivity is then started from the same context.
        launcher.onDocumentCaptureFinish = {
            originalFinish()
            val scannerIntent = Intent(context, ScanActivity::class.java)
            scannerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(scannerIntent)
        }

        BaseFiles.init(context)

        // Both sessions share the upload service, and each constructor either loads the given
        // shipment into it or resets it.
        val docSession = DocumentCaptureSessionImpl(uploadService, shipments, sdkScope, launcher.uploadShipmentId)
        val objSession = ObjectCaptureSessionImpl(uploadService, shipments, sdkScope, launcher.uploadShipmentId)

        setUpDocumentCapture(docSession, launcher.documentCaptureConfig)
        // The dependencies for both activities are set now, before either one starts. ScanActivity
        // is started only from the wrapped callback above.
        setUpObjectCapture(context, objSession, launcher.objectCaptureConfig)
        val docAndObjSession = CaptureActivitiesSessionImpl(docSession, objSession)

        val documentActivity = Intent(context, DocumentCaptureActivity::class.java)
        documentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(documentActivity)
        return docAndObjSession
    }

    /**
     * Shows a dialog that cannot be cancelled, prefilled with the lengths from the config.
     */
    override fun promptManualDimensionsForShipmentScan(
        context: Context,
        scanId: String,
        configure: Belmelor.ManualDimensionsConfig.() -> Unit,
    ) {
        val config = Belmelor.ManualDimensionsConfig().apply { configure() }

        // onSave starts the save and then calls the caller's onSave right away, so that callback
        // runs before the server update finishes.
        val dialog = ManualDimensionsDialog(
            context = context,
            cancelable = false,
            initialLength = config.initialLength,
            initialWidth = config.initialWidth,
            initialHeight = config.initialHeight,
            onSave = { dimensions ->
                saveManualDimensions(scanId, dimensions)
                config.onSave?.invoke(dimensions)
            },
            onDismiss = { config.onDismiss?.invoke() },
        )
        dialog.show()
    }

    /**
     * Launches on sdkScope and returns at once. getOrThrow turns a failed Result into an exception
     * so the catch can log it; nothing is reported back to the caller.
     */
    private fun saveManualDimensions(scanId: String, dimensions: Dimensions) {
        sdkScope.launch {
            try {
                shipments.updateShipmentScanManualDimensions(scanId, dimensions).getOrThrow()
            } catch (e: Exception) {
                Log.e(TAG, "Error updating manual dimensions (scan id: $scanId): ${e.message}", e)
            }
        }
    }
}
