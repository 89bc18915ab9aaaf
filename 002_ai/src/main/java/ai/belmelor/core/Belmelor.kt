package ai.belmelor.core

import ai.belmelor.core.about.AboutRepository
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.files.lastModified
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.Image
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ParsedDocument
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlin.time.Instant
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.buffer

interface Belmelor {
    // Services
    val settings: SettingsRepository
    val profile: ProfileRepository
    val organization: OrganizationRepository
    val shipments: ShipmentsRepository
    val documents: DocumentsRepository
    val uploadService: ShipmentUploadService
    val about: AboutRepository

    /**
     * Retrieves an installed plugin by its string identifier.
     *
     * @param T The plugin type to retrieve
     * @param key The string identifier of the plugin
     * @return The plugin instance, or null if none is found
     */
    fun <T> getPlugin(key: String): T?

    companion object

    // Builder
    interface Builder {
        /**
         * Returns the same builder so calls can be chained before build.
         */
        fun apiKey(key: String): Builder

        /**
         * Installs a plugin with optional configuration.
         * @param plugin The plugin implementation to install
         * @param configure Configuration applied to this plugin
         */
        fun <C : Any> plugin(
            plugin: BelmelorPlugin<C>,
            configure: C.() -> Unit = {}
        ): Builder

        /**
         * Returns nothing, so the result of configuration is reached through Belmelor rather than
         * from this call.
         */
        fun build()
    }

    // Capture Models
    interface DocumentCapture {
        data class ImageBytes(
            private val bytes: ByteArray,
            private val queueId: String,
            override val createdAt: Instant,
        ) : Image {
            // Equality compares the bytes by content and leaves queueId out.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                // The javaClass check above makes this cast safe.
                other as ImageBytes
                if (!bytes.contentEquals(other.bytes)) return false
                if (createdAt != other.createdAt) return false
                return true
            }

            /**
             * Hashes the same fields equals compares, so equal images hash equally. The generated
             * data-class hashCode would hash the array by identity instead.
             */
            override fun hashCode(): Int {
                var result = bytes.contentHashCode()
                result = 31 * result + createdAt.hashCode()
                return result
            }

            override fun loadBytes(): ByteArray = bytes
        }
    }

    sealed interface ObjectCapture {
        val queueId: String
        val sessionId: String
        val barcodes: List<BaseBarcode>
        val location: LocationData?
        val images: List<Image>
        val captureStartedAt: Instant
        val captureCompletedAt: Instant

        data class ImageFile(private val _path: Path) : Image {
            sealed class ImageException(message: String, cause: Throwable? = null) :
                Exception(message, cause) {
                data class ReadError(val path: Path, override val cause: Throwable) :
                    ImageException("Filed to read image: ${path.name}", cause)

                data class BytesReleased(val path: Path) :
                    ImageException("Image bytes have been already been released for ${path.name}")
            }

            // Fails once the backing file no longer exists.
            private val path: Path
                get() = if (FileSystem.SYSTEM.exists(_path)) {
                    _path
                } else {
                    throw ImageException.BytesReleased(_path)
                }

            /**
             * Unlike loadBytes, this passes BytesReleased through unwrapped when the file is gone.
             */
            override val createdAt: Instant
                get() = path.lastModified

            override fun loadBytes(): ByteArray {
                return try {
                    // A BytesReleased thrown by the path getter is caught below too, so callers of
                    // loadBytes see only ReadError. The whole file is read into memory, and the
                    // source is closed even on failure.
                    path.let { path -> FileSystem.SYSTEM.source(path).buffer().use { it.readByteArray() } }
                } catch (e: Exception) {
                    throw ImageException.ReadError(_path, e)
                }
            }

            /**
             * Uses the raw path so that logging or printing a released image never throws.
             */
            override fun toString(): String = _path.name
        }

        data class Raw(
            override val queueId: String,
            override val sessionId: String,
            override val barcodes: List<BaseBarcode>,
            override val location: LocationData?,
            override val images: List<Image>,
            override val captureStartedAt: Instant,
            override val captureCompletedAt: Instant
        ) : ObjectCapture

        data class Processed(
            override val queueId: String,
            override val sessionId: String,
            override val barcodes: List<BaseBarcode>,
            override val location: LocationData?,
            override val images: List<Image>,
            override val captureStartedAt: Instant,
            override val captureCompletedAt: Instant,
            val shipmentId: String,
            val shipmentScanId: String,
            val processingCompletedAt: Instant,
            val status: String,
            val confidence: Double,
            private val _dimensions: Dimensions?
        ) : ObjectCapture {
            /**
             * The data-class equals, hashCode and copy use _dimensions from the constructor, not
             * this property. After the internal setter runs they still reflect the original value.
             */
            var dimensions: Dimensions? = _dimensions
                get() {
                    // Logs a warning on every read while dimensions are null, not just the first.
                    if (field == null) {
                        Log.w(
                            "BelmelorSdk",
                            "Object must be reviewed using the .fetchPlyBytes(): ByteArray function passed to a PLY viewer, " +
                                    "then the .review(approved: Boolean) function must be " +
                                    "invoked to access dimensions."
                        )
                    }
                    return field
                }
                /**
                 * Only this module can assign dimensions. Outside callers can only read them.
                 */
                internal set
        }
    }

    /**
     * A capture session used to access the state of capture.
     */
    interface CaptureSession {
        val id: String

        fun cancel()

        companion object {
            // Keyed by session id, with no locking around reads or writes.
            private val allSessions: MutableMap<String, CaptureSession> = mutableMapOf()

            internal fun unregister(sessionId: String) {
                // Removing an unknown id does nothing.
                allSessions.remove(sessionId)
            }

            internal fun register(session: CaptureSession) {
                // A second session with the same id replaces the first without closing it.
                allSessions[session.id] = session
            }

            fun getSessionOrNull(id: String): CaptureSession? {
                return allSessions[id]
            }

            internal fun clearAll() {
                // Only sessions that implement AutoCloseable are closed; the rest are just dropped
                // when the map is cleared.
                allSessions.forEach { (_, session) -> if (session is AutoCloseable) session.close() }
                allSessions.clear()
            }
        }
    }

    /**
     * A session for a capture session for a photo or document.
     */
    interface DocumentCaptureSession : CaptureSession {
        override val id: String

        /**
         * An observable stream of captured Images.
         */
        val documentCaptured: StateFlow<List<Image>>

        /**
         * An observable stream of documents that have been processed.
         */
        val documentProcessed: StateFlow<List<ParsedDocument>>

        override fun cancel()
    }

    /**
     * An object capture session.
     */
    interface ObjectCaptureSession : CaptureSession {
        override val id: String

        /**
         * An observable stream of captured objects.
         */
        val capturesRaw: StateFlow<List<ObjectCapture.Raw>>

        /**
         * An observable stream of processed objects.
         */
        val capturesProcessed: StateFlow<List<ObjectCapture.Processed>>

        /**
         * The upload status of the object capture upload endpoint.
         */
        val uploadStatus: StateFlow<String>

        override fun cancel()
    }

    /**
     * Each of cancel and id needs only one implementation here, since both parent interfaces
     * declare them with the same signature.
     */
    interface CaptureActivitiesSession : DocumentCaptureSession, ObjectCaptureSession

    // Configs
    /**
     * Configuration for the document capture feature.
     */
    interface DocumentCaptureConfig {
        /**
         * The shipment to upload the captured document to.
         */
        var uploadShipmentId: String?

        /**
         * The noun to show on screen titles.
         */
        var titlesNoun: String

        /**
         * The document type.
         */
        var type: ShipmentScanType.DocumentType

        /**
         * Crop the captured document.
         */
        var cropImage: Boolean

        /**
         * Process and parse captured document.
         */
        var processImage: Boolean

        /**
         * Callback invoked when a capture is created.
         */
        var onCapture: (data: ByteArray, time: Long) -> Unit

        /**
         * Callback invoked when the capture is confirmed by the user.
         */
        var onConfirmCapture: (data: ByteArray, time: Long) -> Unit

        var onCancel: () -> Unit

        var onFinish: () -> Unit

        /**
         * Callback invoked when an error occurs during the capture.
         */
        var onError: (Throwable) -> Unit
    }

    /**
     * Default document capture configuration, used as the launcher's scope.
     */
    class DocumentCaptureLauncher : DocumentCaptureConfig {
        /**
         * Null means no shipment is set to upload to.
         */
        override var uploadShipmentId: String? = null

        override var titlesNoun = "Document"

        override var type: ShipmentScanType.DocumentType = ShipmentScanType.DocumentType.DOCUMENT

        override var cropImage = true

        override var processImage = true

        override var onCapture: (data: ByteArray, time: Long) -> Unit = { _, _ -> }

        override var onConfirmCapture: (data: ByteArray, time: Long) -> Unit = { _, _ -> }

        override var onCancel: () -> Unit = {}

        override var onFinish: () -> Unit = {}

        override var onError: (Throwable) -> Unit = {}
    }

    /**
     * Configuration for the photo capture feature.
     */
    interface PhotoCaptureConfig {
        /**
         * The shipment to upload the image to.
         */
        var uploadShipmentId: String?
        
        /**
         * The shipment scan to upload the image to.
         */
        var uploadShipmentScanId: String?
        
        /**
         * Optional override for whether to prompt for manual dimensions entry when capturing an image.
         */
        var promptManualDimensions: Boolean?
        
        /**
         * Optional override for whether to show the scan naming dialog.
         */
        var showNamingDialog: Boolean?
        
        /**
         * Callback invoked when a capture is created.
         */
        var onCapture: (ByteArray, Long) -> Unit
        
        /**
         * Callback invoked when the capture is confirmed by the user.
         */
        var onCaptureConfirm: (ByteArray, Long) -> Unit

        var onCancel: () -> Unit

        var onFinish: () -> Unit

        var onError: (Throwable) -> Unit
    }

    /**
     * Default photo capture configuration, used as the launcher's scope.
     */
    class PhotoCaptureLauncher : PhotoCaptureConfig {
        override var uploadShipmentId: String? = null

        override var uploadShipmentScanId: String? = null

        /**
         * Null leaves the choice to the capture flow, while true or false overrides it. The same
         * holds for showNamingDialog.
         */
        override var promptManualDimensions: Boolean? = null

        override var showNamingDialog: Boolean? = null

        override var onCapture: (ByteArray, Long) -> Unit = { _, _ -> }

        override var onCaptureConfirm: (ByteArray, Long) -> Unit = { _, _ -> }

        override var onCancel: () -> Unit = {}

        override var onFinish: () -> Unit = {}

        override var onError: (Throwable) -> Unit = {}

        /**
         * Reuses the document flow for plain photos: no processing, no cropping, and "Image" as
         * the title noun. The type stays at the DOCUMENT default.
         */
        fun toDocumentCaptureConfig(): DocumentCaptureConfig {
            return DocumentCaptureLauncher().also { launcher ->
                launcher.titlesNoun = "Image"
                // uploadShipmentScanId, promptManualDimensions and showNamingDialog have no
                // counterpart in DocumentCaptureConfig and are not carried over.
                launcher.uploadShipmentId = uploadShipmentId
                launcher.processImage = false
                launcher.cropImage = false
                launcher.onCapture = this.onCapture
                launcher.onConfirmCapture = this.onCaptureConfirm
                launcher.onCancel = this.onCancel
                launcher.onFinish = this.onFinish
                launcher.onError = this.onError
            }
        }
    }

    /**
     * Default object capture configuration, used as the launcher's scope.
     */
    class ObjectCaptureLauncher : ObjectCaptureConfig {
        override var uploadShipmentId: String? = null

        /**
         * Results are fetched by default.
         */
        override var fetchProcessedResults: Boolean = true

        override var showWeightInput: Boolean = true

        override var showNamingDialog: Boolean? = null

        override var promptManualDimensions: Boolean? = null

        override var onUpload: () -> Unit = {}

        override var onCancel: () -> Unit = {}

        override var onFinish: () -> Unit = {}

        override var onError: (Throwable) -> Unit = {}
    }

    /**
     * Context for the capture activities handler, split into a document and an object capture configuration.
     */
    class CaptureActivitiesLauncher {
        // Configuration fields (public)
        var uploadShipmentId: String? = null
        var fetchProcessedResults: Boolean = true
        /**
         * Fixed at true, so the object config built below always shows the weight input.
         */
        val showWeightInput: Boolean = true
        /**
         * Only code inside this class can assign it. The object config receives whatever value it
         * holds, null by default.
         */
        var showNamingDialog: Boolean? = null
            private set
        var titlesNoun: String = "Document"
        var cropImage: Boolean = true
        var processImage: Boolean = true
        var documentType: ShipmentScanType.DocumentType = ShipmentScanType.DocumentType.DOCUMENT

        // Callback fields (public)
        var onDocumentCaptureCancel: () -> Unit = {}
        var onDocumentCapture: (data: ByteArray, time: Long) -> Unit = { _, _ -> }
        var onDocumentCaptureConfirm: (data: ByteArray, time: Long) -> Unit = { _, _ -> }
        var onDocumentCaptureFinish: () -> Unit = {}
        var onObjectCaptureCancel: () -> Unit = {}
        var onObjectCaptureFinish: () -> Unit = {}
        var onObjectUpload: () -> Unit = {}
        var onError: (Throwable) -> Unit = {}
        
        /**
         * Optional override for whether to prompt for manual dimensions entry.
         */
        var promptManualDimensions: Boolean? = null

        /**
         * Builds a new object on every read, copying the launcher's current values. Changes made
         * to the launcher afterwards, or to the returned object, do not carry across.
         */
        internal val documentCaptureConfig: DocumentCaptureConfig
            get() = object : DocumentCaptureConfig {
                override var uploadShipmentId: String? = this@CaptureActivitiesLauncher.uploadShipmentId
                override var titlesNoun: String = this@CaptureActivitiesLauncher.titlesNoun
                override var type: ShipmentScanType.DocumentType = this@CaptureActivitiesLauncher.documentType
                override var cropImage: Boolean = this@CaptureActivitiesLauncher.cropImage
                override var processImage: Boolean = this@CaptureActivitiesLauncher.processImage
                override var onCapture = this@CaptureActivitiesLauncher.onDocumentCapture
                override var onConfirmCapture = this@CaptureActivitiesLauncher.onDocumentCaptureConfirm
                override var onCancel = this@CaptureActivitiesLauncher.onDocumentCaptureCancel
                override var onFinish = this@CaptureActivitiesLauncher.onDocumentCaptureFinish
                override var onError: (Throwable) -> Unit = this@CaptureActivitiesLauncher.onError
            }

        /**
         * Same snapshot behaviour as documentCaptureConfig. onError is shared by both configs, so
         * one handler sees failures from either capture.
         */
        internal val objectCaptureConfig: ObjectCaptureConfig
            get() = object : ObjectCaptureConfig {
                override var uploadShipmentId: String? = this@CaptureActivitiesLauncher.uploadShipmentId
                override var fetchProcessedResults: Boolean = this@CaptureActivitiesLauncher.fetchProcessedResults
                override var showWeightInput: Boolean = this@CaptureActivitiesLauncher.showWeightInput
                override var showNamingDialog: Boolean? = this@CaptureActivitiesLauncher.showNamingDialog
                override var promptManualDimensions: Boolean? = this@CaptureActivitiesLauncher.promptManualDimensions
                override var onCancel: () -> Unit = this@CaptureActivitiesLauncher.onObjectCaptureCancel
                override var onFinish: () -> Unit = this@CaptureActivitiesLauncher.onObjectCaptureFinish
                override var onUpload: () -> Unit = this@CaptureActivitiesLauncher.onObjectUpload
                override var onError: (Throwable) -> Unit = this@CaptureActivitiesLauncher.onError
            }

    }

    /**
     * Configuration for the manual dimensions entry dialog.
     */
    class ManualDimensionsConfig {
        /** Called when user saves dimensions */
        var onSave: ((Dimensions) -> Unit)? = null

        /** Called when user dismisses/cancels the dialog */
        var onDismiss: (() -> Unit)? = null

        /** Initial value for length field */
        var initialLength: Float? = null

        /** Initial value for width field */
        var initialWidth: Float? = null

        /** Initial value for height field */
        var initialHeight: Float? = null
    }

    /**
     * Configuration interface for controlling object capture behavior and callbacks
     */
    interface ObjectCaptureConfig {
        /**
         * The shipment ID to upload the captured object scan to.
         */
        var uploadShipmentId: String?

        /**
         * Whether to fetch the processed results.
         */
        var fetchProcessedResults: Boolean

        /**
         * Whether to show the weight input.
         */
        var showWeightInput: Boolean

        /**
         * Optional override for whether to show the naming dialog.
         */
        var showNamingDialog: Boolean?
        
        /**
         * Optional override for whether to prompt for manual dimensions entry.
         */
        var promptManualDimensions: Boolean?

        /**
         * Callback invoked on upload.
         */
        var onUpload: () -> Unit

        /**
         * Callback invoked when the user cancels the capture.
         */
        var onCancel: () -> Unit

        /**
         * Callback invoked when the capture is finished.
         */
        var onFinish: () -> Unit

        /**
         * Callback invoked when an error occurs.
         */
        var onError: (Throwable) -> Unit
    }
}
