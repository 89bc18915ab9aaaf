/*
 * Defines the contract for a service that queues object-scan and document-image uploads and
 * reports their progress. Callers enqueue work through queueObjectUpload or queueDocumentUpload,
 * each returning a String. Each pending item is a Queued subclass holding its payload, a retry
 * attempt count and the stage it starts from. Progress is published through three StateFlows: the
 * pending queue, a map of statuses keyed by String, and the status of the item currently in work.
 * Stages are per-kind enums, and each Status pairs a stage with an optional message and ids.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow

interface ShipmentUploadService {

    /**
     * Subclasses override all three base properties, so reading id, shipmentId or attempt returns
     * the subclass's own value.
     */
    sealed class Queued(open val id: Uuid, open val shipmentId: String? = null, open val attempt: Int = 0) {

        /**
         * Both subclasses go through this constructor, which fills the base id with a fresh random
         * Uuid; callers still see the subclass's id through the overridden property.
         */
        constructor(
            shipmentId: String?,
            attempt: Int
        ) : this(Uuid.random(), shipmentId, attempt)

        /**
         * startStage defaults to CREATE_SHIPMENT but can name a later stage, so an item can begin
         * partway through.
         */
        data class Document(
            override val id: Uuid = Uuid.random(),
            override val shipmentId: String? = null,
            override val attempt: Int = 0,
            val imageData: ByteArray,
            val type: ShipmentScanType.DocumentType,
            val startStage: Stage.Document = Stage.Document.CREATE_SHIPMENT
        ): Queued(shipmentId = shipmentId, attempt=attempt) {

            // This is written by hand because generated data-class equality compares ByteArray by
            // reference; contentEquals compares the bytes, so two documents with identical image
            // bytes and fields are equal.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Document) return false

                if (attempt != other.attempt) return false
                if (id != other.id) return false
                if (shipmentId != other.shipmentId) return false
                if (!imageData.contentEquals(other.imageData)) return false
                if (type != other.type) return false
                if (startStage != other.startStage) return false

                return true
            }

            // Hashes imageData by content to match equals, so equal documents get equal hashes. It
            // folds each field in with the usual multiply-by-31 step.
            override fun hashCode(): Int {
                var result = attempt
                result = 31 * result + id.hashCode()
                result = 31 * result + (shipmentId?.hashCode() ?: 0)
                result = 31 * result + imageData.contentHashCode()
                result = 31 * result + type.hashCode()
                result = 31 * result + startStage.hashCode()
                return result
            }
        }

        /**
         * No array fields here, so the generated equals and hashCode compare every property by
         * value.
         */
        data class Object(
            override val id: Uuid = Uuid.random(),
            override val shipmentId: String? = null,
            override val attempt: Int = 0,
            val dimensions: Dimensions?,
            val weight: Float?,
            val freightClass: String?,
            val locationData: LocationData?,
            val barcodeData: List<BaseBarcode>,
            val scannerFolderId: String,
            val jsonMetadata: Map<String, String>,
            val validationResult: SnapshotValidation,
            val startStage: Stage.Object = Stage.Object.CREATE_SHIPMENT
        ): Queued(shipmentId = shipmentId, attempt=attempt)
    }

    /**
     * Holds the items still waiting to be uploaded.
     */
    val queue: StateFlow<List<Queued>>
    /**
     * Holds one Status per String key.
     */
    val allStatuses: StateFlow<Map<String, Status>>
    /**
     * Holds the status of the item in progress, tagged with its queueId.
     */
    val currentStatus: StateFlow<CurrentStatus>

    fun queueObjectUpload(
        dimensions: Dimensions?,
        weight: Float?,
        freightClass: String?,
        locationData: LocationData?,
        barcodeData: List<BaseBarcode>,
        scannerFolderId: String,
        jsonMetadata: Map<String, String>,
        validationResult: SnapshotValidation,
        shipmentId: String? = null
    ): String

    fun queueDocumentUpload(
        imageData: ByteArray,
        type: ShipmentScanType.DocumentType = ShipmentScanType.DocumentType.DOCUMENT,
        shipmentId: String? = null
    ): String

    /**
     * Reports a failed removal through the returned Result rather than by throwing.
     */
    fun removeQueueItem_IoAF18A(id: String): Result<Unit>
    fun clearQueue()

    sealed interface Stage {
        // Returns true only for the two FINISHED constants. For example, Object.UPLOAD_IMAGES and
        // Document.WAITING_FOR_NETWORK both give false.
        fun isFinished(): Boolean = this == Document.FINISHED
                || this == Object.FINISHED

        enum class Object: Stage {
            CREATE_SHIPMENT,
            CREATE_SCAN,
            ZIPPING_FILES,
            UPLOAD_PLYS,
            UPLOAD_METADATA,
            UPLOAD_BARCODES,
            UPLOAD_IMAGES,
            WAITING_FOR_NETWORK,
            FINISHED
        }

        enum class Document: Stage {
            CREATE_SHIPMENT,
            CREATE_SCAN,
            UPLOAD_IMAGE,
            UPDATE_SHIPMENT,
            CREATE_ENTRY,
            WAITING_FOR_NETWORK,
            FINISHED
        }
    }

    sealed class Status {
        abstract val stage: Stage
        abstract val message: String?
        abstract val shipmentId: String?
        abstract val scanId: String?
    }

    /**
     * Adds uploadJobId to the common status fields.
     */
    data class DocumentStatus(
        override val stage: Stage,
        override val message: String? = null,
        override val shipmentId: String? = null,
        override val scanId: String? = null,
        val uploadJobId: String? = null
    ): Status()

    data class BaseStatus(
        override val stage: Stage,
        override val message: String? = null,
        override val shipmentId: String? = null,
        override val scanId: String? = null
    ): Status()

    /**
     * Adds queueId so a status can be matched to the queue item it describes.
     */
    data class CurrentStatus(
        val queueId: String,
        override val stage: Stage,
        override val message: String? = null,
        override val shipmentId: String? = null,
        override val scanId: String? = null
    ): Status() {
        /**
         * Copies only the four common fields from any Status, so subclass-only data such as
         * DocumentStatus.uploadJobId is dropped.
         */
        constructor(queueId: String, status: Status): this(
            queueId = queueId,
            stage = status.stage,
            message = status.message,
            shipmentId = status.shipmentId,
            scanId = status.scanId,
        )
    }
}
