package ai.belmelor.core.shipments

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlinx.coroutines.flow.StateFlow
import kotlin.uuid.Uuid

/**
 * Orchestrates uploading shipment scans ("objects") and documents to the backend via an offline-first queue.
 *
 * Step structure: `CREATE_SHIPMENT → CREATE_SCAN → ...uploads → WAITING_FOR_NETWORK → FINISHED`
 * where the `...uploads` part differs by flow type (see [Stage].)
 */
interface ShipmentUploadService {
    sealed interface Stage {
        /**
         * WAITING_FOR_NETWORK does not count as finished. Each flow type has its own FINISHED
         * constant, so both are checked.
         */
        fun isFinished() =  this in listOf(Document.FINISHED, Object.FINISHED)

        enum class Document: Stage { CREATE_SHIPMENT, CREATE_SCAN, UPLOAD_IMAGE, UPDATE_SHIPMENT, WAITING_FOR_NETWORK, FINISHED }

        enum class Object: Stage {
            CREATE_SHIPMENT, CREATE_SCAN, ZIPPING_FILES, UPLOAD_PLYS, UPLOAD_METADATA, UPLOAD_BARCODES, UPLOAD_IMAGES, WAITING_FOR_NETWORK, FINISHED
        }
    }

    /** The items waiting in the upload queue. */
    val queue: StateFlow<List<Queued>>

    val allStatuses: StateFlow<Map<String, Status>>

    /**
     * Returns the status of the current queue item being processed, or null if there is nothing being processed.
     *
     * Returns a CurrentStatus object that provides the stage of the current upload and other relevant info.
     */
    val currentStatus: StateFlow<CurrentStatus?>

    /**
     * Queues an object upload operation for processing.
     *
     * @param dimensions The physical dimensions of the object, or null if not available
     * @param weight The weight of the object, or null if not available
     * @param notes User-provided notes about the object, or null if none
     * @param freightClass The freight class of the object, or null if not specified
     * @param locationData GPS coordinates and location metadata, or null if not available
     * @param barcodeData List of barcodes scanned during object capture
     * @param scannerFolderId The unique identifier for the scanner folder containing the object data
     * @param jsonMetadata Additional metadata as key-value pairs
     * @param validationResult The validation result containing quality metrics and warnings
     * @param shipmentId The ID of the shipment to upload to, or null if it does not yet exist
     */
    fun queueObjectUpload(
        dimensions: Dimensions?,
        weight: Float?,
        notes: String?,
        freightClass: String?,
        locationData: LocationData?,
        barcodeData: List<BaseBarcode>,
        scannerFolderId: String,
        jsonMetadata: Map<String, String>,
        validationResult: SnapshotValidation,
        shipmentId: String? = null,
    ): String = queueObjectUpload(
        dimensions, weight, notes, freightClass, locationData, barcodeData,
        scannerFolderId, jsonMetadata, validationResult, registerShipmentId = { shipmentId }
    )

    /**
     * Queues an object upload operation for processing.
     *
     * @param dimensions The physical dimensions of the object, or null if not available
     * @param weight The weight of the object, or null if not available
     * @param notes User-provided notes about the object, or null if none
     * @param freightClass The freight class of the object, or null if not specified
     * @param locationData GPS coordinates and location metadata, or null if not available
     * @param barcodeData List of barcodes scanned during object capture
     * @param scannerFolderId The unique identifier for the scanner folder containing the object data
     * @param jsonMetadata Additional metadata as key-value pairs
     * @param validationResult The validation result containing quality metrics and warnings
     * @param registerShipmentId Callback to lazily resolve the shipment ID.
     */
    fun queueObjectUpload(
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
    ): String

    /**
     * Queues a document upload operation for processing.
     *
     * @param imageData The raw image data of the document
     * @param type The type of document being uploaded (defaults to DocumentType.DOCUMENT)
     * @param shipmentId The ID of the shipment to upload to, or null if it does not yet exist
     * @param shipmentScanId The ID of the shipment scan to use.
     * @param processImage True if the image should be processed before uploading.
     */
    fun queueDocumentUpload(
        imageData: ByteArray,
        type: ShipmentScanType = ShipmentScanType.DocumentType.DOCUMENT,
        shipmentId: String? = null,
        shipmentScanId: String? = null,
        processImage: Boolean = true,
    ): String {
        // The fixed IDs are wrapped in lambdas that always return the values given here. They
        // never resolve later, so a null stays null.
        return queueDocumentUpload(
            imageData, type,
            { shipmentId }, { shipmentScanId },
            processImage
        )
    }

    /**
     * Queues a document upload operation for processing.
     *
     * @param imageData The raw image data of the document
     * @param type The type of document being uploaded (defaults to DocumentType.DOCUMENT)
     * @param registerShipmentId Callback to lazily resolve the shipment ID.
     * @param registerShipmentScanId Callback to lazily resolve the shipment scan ID.
     * @param processImage True if the image should be processed before uploading.
     */
    fun queueDocumentUpload(
        imageData: ByteArray,
        type: ShipmentScanType = ShipmentScanType.DocumentType.DOCUMENT,
        registerShipmentId: () -> String?,
        registerShipmentScanId: () -> String?,
        processImage: Boolean = true,
    ): String

    /** Imports additional image data into the scan [scanId] of the shipment [shipmentId]. */
    suspend fun importImage(shipmentId: String, scanId: String, imageData: ByteArray)

    /** Removes the item with id [id] from the queue. */
    fun removeQueueItem(id: String): Result<Unit>

    /** Removes all items from the queue. */
    fun clearQueue()

    /**
     * Shared shape for the per-stage statuses. Subclasses differ only in the extra fields they
     * carry.
     */
    sealed class Status {
        abstract val stage: Stage
        abstract val message: String?
        abstract val shipmentId: String?
        abstract val scanId: String?
    }

    data class BaseStatus(
        override val stage: Stage,
        override val message: String? = null,
        override val shipmentId: String? = null,
        override val scanId: String? = null,
    ): Status()

    /**
     * Same as BaseStatus, plus the ID of the queue item it describes.
     */
    data class CurrentStatus(
        val queueId: String,
        override val stage: Stage,
        override val message: String? = null,
        override val shipmentId: String? = null,
        override val scanId: String? = null,
    ): Status() {
        /**
         * Carries over only the fields common to every Status. Extra fields such as
         * DocumentStatus.uploadJobId are dropped.
         */
        constructor(queueId: String, status: Status): this(
            queueId, status.stage, status.message,
            status.shipmentId, status.scanId
        )
    }

    /**
     * Status that can also carry an upload job ID.
     */
    data class DocumentStatus(
        override val stage: Stage,
        override val message: String? = null,
        override val shipmentId: String? = null,
        override val scanId: String? = null,
        val uploadJobId: String? = null
    ): Status()

    /**
     * Subclasses pass null for shipmentId and override it with a callback-backed getter.
     */
    sealed class Queued(
        open val id: Uuid,
        open val shipmentId: String? = null,
        open val attempt: Int = 0,
    ) {
        /**
         * Generates a fresh random ID for each instance, so items built this way never share an
         * ID.
         */
        constructor(shipmentId: String?, attempt: Int): this(Uuid.random(), shipmentId, attempt)

        /**
         * The generated equals and hashCode include the registerShipmentId lambda, so two items
         * with the same data but separately created lambdas are not equal.
         */
        data class Object(
            override val id: Uuid = Uuid.random(),
            val registerShipmentId: () -> String? = { null },
            override val attempt: Int = 0,

            val dimensions: Dimensions?,
            val weight: Float?,
            val notes: String?,
            val freightClass: String?,
            val locationData: LocationData?,
            val barcodeData: List<BaseBarcode>,
            val scannerFolderId: String,
            val jsonMetadata: Map<String, String>,
            val validationResult: SnapshotValidation,

            val startStage: Stage.Object = Stage.Object.CREATE_SHIPMENT,
        ): Queued(id, null, attempt) {
            // Evaluated on every read, so the value can change between reads: it stays null until
            // the callback can resolve an ID. The base class is always given null here because
            // this getter replaces its value.
            override val shipmentId: String?
                get() = registerShipmentId()
        }

        data class Document(
            override val id: Uuid = Uuid.random(),
            val registerShipmentId: () -> String? = { null },
            override val attempt: Int = 0,
            val registerShipmentScanId: () -> String? = { null },

            val imageData: ByteArray,
            val process: Boolean = true,
            val type: ShipmentScanType,

            val startStage: Stage.Document = Stage.Document.CREATE_SHIPMENT,
        ): Queued(id, null, attempt) {
            // Calls the callback on each read, the same way as in Object.
            override val shipmentId: String?
                get() = registerShipmentId()

            // Not stored, so it is resolved on each read and reflects the latest scan ID the
            // callback can return.
            val shipmentScanId: String?
                get() = registerShipmentScanId()

            // Compares image contents and the resolved shipment ID rather than the callbacks.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Document) return false
                if (attempt != other.attempt) return false
                if (id != other.id) return false
                // This calls the callback, so two items may compare equal or unequal depending on
                // when they are compared. The shipment scan ID callback and the process flag are
                // not part of equality.
                if (shipmentId != other.shipmentId) return false
                // ByteArray equality is by reference, so contents are compared to treat two copies
                // of the same image as equal.
                if (!imageData.contentEquals(other.imageData)) return false
                if (type != other.type) return false
                if (startStage != other.startStage) return false
                return true
            }

            override fun hashCode(): Int {
                // Starts from attempt and folds in each field with the usual 31 multiplier. It
                // covers the same fields as equals.
                var result = attempt
                result = 31 * result + id.hashCode()
                result = 31 * result + (shipmentId?.hashCode() ?: 0)
                // Hashes the array contents so it stays consistent with equals. The shipmentId
                // term also depends on the callback's result at call time.
                result = 31 * result + imageData.contentHashCode()
                result = 31 * result + type.hashCode()
                result = 31 * result + startStage.hashCode()
                return result
            }
        }
    }
}
