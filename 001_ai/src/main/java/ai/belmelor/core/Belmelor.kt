/*
 * Declares the public surface of an Android SDK. It is one interface that exposes repositories and
 * an upload service, starts capture activities, and returns sessions whose StateFlows report
 * captured and processed results. The companion reads both the instance and the builder from
 * BelmelorSdk. Hosts configure the Builder, then go through that instance. Processed object
 * captures reach back through Belmelor.instance.shipments to review their scan.
 * CaptureActivitiesLauncher splits one set of options into separate document and object configs.
 */
package ai.belmelor.core

import ai.belmelor.core.about.AboutRepository
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ParsedDocument
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.review

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.util.Date

import kotlinx.coroutines.flow.StateFlow

import kotlin.reflect.KClass

interface Belmelor {

    companion object {

        /**
         * Every read is delegated to BelmelorSdk.instance, and nothing is cached in this
         * interface.
         */
        val instance: Belmelor get() = BelmelorSdk.instance

        /**
         * Like instance, this is re-read from BelmelorSdk on each access.
         */
        val builder: Builder get() = BelmelorSdk.builder

    }

    val settings: SettingsRepository

    val profile: ProfileRepository

    val organization: OrganizationRepository

    val shipments: ShipmentsRepository

    val documents: DocumentsRepository

    val uploadService: ShipmentUploadService

    val about: AboutRepository

    /**
     * Retrieves the plugin instance for the provided [key], or `null` if there is none.
     */
    fun <T> getPlugin(key: String): T?

    /**
     * Starts an [android.app.Activity] which can be used to capture documents.
     * On completion, [DocumentCaptureLauncher.onFinish] or [DocumentCaptureLauncher.onError]
     * is invoked.
     *
     * @return [DocumentCaptureSession] which tracks processing of a document capture activity.
     */
    fun startDocumentCaptureActivity(
        context: Context,
        configure: DocumentCaptureLauncher.() -> Unit = {},
    ): DocumentCaptureSession

    /**
     * Starts an [android.app.Activity] which can be used to capture an object, which may include
     * barcodes but does not have to. On completion, [ObjectCaptureLauncher.onFinish] or
     * [ObjectCaptureLauncher.onError] is invoked.
     *
     * @return [ObjectCaptureSession] which tracks processing of a object capture activity.
     */
    fun startObjectCaptureActivity(
        context: Context,
        configure: ObjectCaptureLauncher.() -> Unit = {},
    ): ObjectCaptureSession

    /**
     * Starts an [android.app.Activity] which can be used to capture an object, which may include
     * barcodes, or to capture documents.
     *
     * @return [CaptureActivitiesSession] which tracks processing of a capture activity.
     */
    fun startCaptureActivities(
        context: Context,
        configure: CaptureActivitiesLauncher.() -> Unit = {},
    ): CaptureActivitiesSession

    /**
     * Prompts the user to enter dimensions manually for the shipment scan with the given [scanId].
     *
     * @param [context] user visible context
     * @param [configure] configures the [ManualDimensionsConfig]
     */
    fun promptManualDimensionsForShipmentScan(
        context: Context,
        scanId: String,
        configure: ManualDimensionsConfig.() -> Unit = {},
    )

    //region Builder

    interface Builder {

        // Each Builder setter returns the Builder, so calls can be chained before build().
        fun sharedPreferences(preferences: SharedPreferences): Builder

        fun apiKey(key: String): Builder

        /**
         * Registers a [plugin]. Its configuration object may be adjusted
         * through the [configure] callback block.
         */
        fun <C: Any> plugin(plugin: BelmelorPlugin<C>, configure: C.() -> Unit = {}): Builder

        // Ends the chain and returns no value.
        fun build()

    }

    //endregion

    //region Object Capture

    interface ObjectCapture {

        /**
         * Raw and Processed both carry these shared fields, so the two forms of one capture can be
         * compared by queueId and sessionId.
         */
        val queueId: String

        val sessionId: String

        val barcodes: List<BaseBarcode>

        val location: LocationData?

        val images: List<Image>

        val captureStartedAt: Date

        val captureCompletedAt: Date

        /**
         * Holds a capture as taken, with none of the shipment, scan, status or dimension fields
         * that Processed adds.
         */
        data class Raw(
            override val queueId: String,
            override val sessionId: String,
            override val barcodes: List<BaseBarcode>,
            override val location: LocationData?,
            override val images: List<Image>,
            override val captureStartedAt: Date,
            override val captureCompletedAt: Date,
        ) : ObjectCapture

        /**
         * Adds shipment and scan ids, processing time, status and confidence to a capture. The
         * dimensions passed in stay hidden behind a getter until review.
         */
        data class Processed(
            override val queueId: String,
            override val sessionId: String,
            override val barcodes: List<BaseBarcode>,
            override val location: LocationData?,
            override val images: List<Image>,
            override val captureStartedAt: Date,
            override val captureCompletedAt: Date,

            val shipmentId: String,
            val shipmentScanId: String,
            val processingCompletedAt: Date,
            val status: String,
            val confidence: Double,
            private val _dimensions: Dimensions?,
        ) : ObjectCapture {

            /**
             * Starts from the constructor value. The setter is internal, so outside the module
             * only review() can change it.
             */
            var dimensions: Dimensions? = _dimensions
                get() {
                    // A null read only logs a warning and still returns null; it does not throw.
                    if (field == null) {
                        Log.w("BelmelorSdk", "Object must be reviewed using the " +
                                ".fetchPlyBytes(): ByteArray function passed to a PLY viewer," +
                                " then the .review(approved: Boolean) function must be " +
                                "invoked to access dimensions."
                        )
                    }

                    return field
                }
                internal set

            /**
             * Takes the current snapshot of shipmentScans, picks the list for shipmentId, finds
             * the scan whose id equals shipmentScanId and calls the review extension on it.
             */
            suspend fun review(
                approved: Boolean,
                disapprovalReasons: List<String>? = null,
            ) {
                // If the shipment has no entry or no scan matches, the chain ends as null and the
                // review extension is never called.
                val scan = Belmelor.instance.shipments.shipmentScans.value[shipmentId]
                    ?.find { it.id == shipmentScanId }
                    ?.review(approved, disapprovalReasons)

                // Only approval writes dimensions. A disapproval leaves the field as it was, so a
                // capture built with null dimensions keeps returning null.
                if (approved) {
                    // Falls back to Dimensions.zero when no scan was found or the reviewed scan
                    // has no dimensions. For example, an approval with an unknown shipmentId
                    // yields zero dimensions.
                    dimensions = scan?.dimensions ?: Dimensions.zero
                }
            }

        }

        /**
         * Holds an image that lives as a file on disk. Each access goes through the file getter,
         * which checks that the file still exists.
         */
        data class ImageFile(private val _file: File) : Image {

            /**
             * The constructor is private, so only the two nested classes can extend this
             * exception.
             */
            abstract class ImageException private constructor(message: String, cause: Throwable? = null)
                : Exception(message, cause)
            {
                data class BytesReleased(val file: File)
                    : ImageException("Image bytes have been already been" +
                        " released for ${file.name}")

                data class ReadError(val file: File, override val cause: Throwable)
                    : ImageException("Filed to read image: ${file.name}", cause)
            }

            /**
             * Reads the file's last-modified time in milliseconds. Because it goes through the
             * file getter, it throws BytesReleased once the file is gone.
             */
            @get:Throws(ImageException.BytesReleased::class)
            override val createdAt: Date get() = Date(file.lastModified())

            @get:Throws(ImageException.BytesReleased::class)
            private val file get() = when (!_file.exists()) {
                true -> throw ImageException.BytesReleased(_file)
                false -> _file
            }

            /**
             * Uses _file directly, so toString still works after the file has been deleted.
             */
            override fun toString() = _file.name

            /**
             * The catch takes every Exception, including the BytesReleased thrown by the file
             * getter. Callers of loadBytes therefore see only ReadError, with the original
             * exception as its cause.
             */
            override fun loadBytes() = try {
                file.readBytes()
            } catch (e: Exception) {
                throw ImageException.ReadError(_file, e)
            }

        }

    }

    /**
     * Shared interface for [DocumentCapture.ImageBytes] and [ObjectCapture.ImageFile].
     */
    sealed interface Image {

        /**
         * Only ImageFile can throw here; ImageBytes stores its date as a plain value.
         */
        @get:Throws(ObjectCapture.ImageFile.ImageException.BytesReleased::class)
        val createdAt: Date

        fun loadBytes(): ByteArray

    }

    //endregion

    //region Document Capture

    interface DocumentCapture {

        /**
         * Holds an image entirely in memory; queueId is kept but plays no part in equality.
         */
        data class ImageBytes(
            private val bytes: ByteArray,
            private val queueId: String,
            override val createdAt: Date,
        ) : Image {

            /**
             * Returns the held array itself, so changes a caller makes to it are seen by later
             * calls.
             */
            override fun loadBytes() = bytes

            // Compares by content of the bytes and the creation date; the queue id is not considered.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as ImageBytes

                // contentEquals compares element by element, so two separate arrays holding [1, 2]
                // with the same createdAt count as equal.
                if (!bytes.contentEquals(other.bytes)) return false
                if (createdAt != other.createdAt) return false

                return true
            }

            /**
             * Hashes the same two fields equals uses, so equal instances get equal hashes. The
             * result is combined with the usual 31 multiplier.
             */
            override fun hashCode(): Int {
                var result = bytes.contentHashCode()
                result = 31 * result + createdAt.hashCode()
                return result
            }
        }

    }

    //endregion

    //region Launchers

    /**
     * Launcher convenience configuration wrapper for document capture activity.
     */
    class DocumentCaptureLauncher : DocumentCaptureConfig {
        override var uploadShipmentId: String? = null
        override var titlesNoun: String = "Document"
        override var type: ShipmentScanType.DocumentType = ShipmentScanType.DocumentType.DOCUMENT
        override var onCancel: () -> Unit = {}
        override var onFinish: () -> Unit = {}
        override var onError: (Throwable) -> Unit = {}
    }

    /**
     * Launcher convenience configuration wrapper for object capture activity.
     */
    class ObjectCaptureLauncher : ObjectCaptureConfig {
        override var uploadShipmentId: String? = null
        override var fetchProcessedResults: Boolean = true
        override var showWeightInput: Boolean = true
        /**
         * Null leaves the naming dialog decision unset rather than forcing it on or off.
         */
        override var showNamingDialog: Boolean? = null
        override var onCancel: () -> Unit = {}
        override var onFinish: () -> Unit = {}
        override var onError: (Throwable) -> Unit = {}
    }

    /**
     * Launcher convenience configuration wrapper for capture activities session.
     */
    class CaptureActivitiesLauncher {

        var uploadShipmentId: String? = null
        var fetchProcessedResults: Boolean = true
        /**
         * Declared val, so it is fixed at true and always copied into the object config as true.
         */
        val showWeightInput: Boolean = true
        var showNamingDialog: Boolean? = null
            /**
             * Only this class may assign it and never does, so objectCaptureConfig always passes
             * null.
             */
            private set
        var titlesNoun: String = "Document"
        var documentType: ShipmentScanType.DocumentType = ShipmentScanType.DocumentType.DOCUMENT
        var onDocumentCaptureCancel: () -> Unit = {}
        var onDocumentCaptureFinish: () -> Unit = {}
        var onObjectCaptureCancel: () -> Unit = {}
        var onObjectCaptureFinish: () -> Unit = {}
        var onError: (Throwable) -> Unit = {}

        /**
         * This getter builds a new object on every read, copying the launcher's values at that
         * moment. Later launcher edits do not reach an already-obtained config, and edits to the
         * config do not write back.
         */
        internal val documentCaptureConfig get() = object : DocumentCaptureConfig {
            override var uploadShipmentId: String? = this@CaptureActivitiesLauncher.uploadShipmentId
            override var titlesNoun: String = this@CaptureActivitiesLauncher.titlesNoun
            override var type: ShipmentScanType.DocumentType = this@CaptureActivitiesLauncher.documentType
            override var onCancel: () -> Unit = this@CaptureActivitiesLauncher.onDocumentCaptureCancel
            override var onFinish: () -> Unit = this@CaptureActivitiesLauncher.onDocumentCaptureFinish
            // The single onError callback is shared by both the document config and the object
            // config.
            override var onError: (Throwable) -> Unit = this@CaptureActivitiesLauncher.onError
        }

        /**
         * Like documentCaptureConfig, each read snapshots the current launcher values into a fresh
         * ObjectCaptureConfig.
         */
        internal val objectCaptureConfig get() = object : ObjectCaptureConfig {
            override var uploadShipmentId: String? = this@CaptureActivitiesLauncher.uploadShipmentId
            override var fetchProcessedResults: Boolean = this@CaptureActivitiesLauncher.fetchProcessedResults
            override var showWeightInput: Boolean = this@CaptureActivitiesLauncher.showWeightInput
            override var showNamingDialog: Boolean? = this@CaptureActivitiesLauncher.showNamingDialog
            override var onCancel: () -> Unit = this@CaptureActivitiesLauncher.onObjectCaptureCancel
            override var onFinish: () -> Unit = this@CaptureActivitiesLauncher.onObjectCaptureFinish
            override var onError: (Throwable) -> Unit = this@CaptureActivitiesLauncher.onError
        }

    }

    /**
     * Launcher convenience configuration wrapper for manual dimensions prompt.
     */
    class ManualDimensionsConfig {
        /**
         * The callbacks are nullable, so a caller may leave either unset. The initial sizes are
         * nullable, so each field can start empty.
         */
        var onSave: ((Dimensions) -> Unit)? = null
        var onDismiss: (() -> Unit)? = null
        var initialLength: Float? = null
        var initialWidth: Float? = null
        var initialHeight: Float? = null
    }

    //endregion

    //region Configs

    interface ObjectCaptureConfig {
        var uploadShipmentId: String?
        var fetchProcessedResults: Boolean
        var showWeightInput: Boolean
        var showNamingDialog: Boolean?
        var onCancel: () -> Unit
        var onFinish: () -> Unit
        var onError: (Throwable) -> Unit
    }

    interface DocumentCaptureConfig {
        var uploadShipmentId: String?
        var titlesNoun: String
        var type: ShipmentScanType.DocumentType
        var onCancel: () -> Unit
        var onFinish: () -> Unit
        var onError: (Throwable) -> Unit
    }

    //endregion

    //region Sessions

    interface DocumentCaptureSession {
        /**
         * Both flows hold lists, so each new image or parsed document appears as a new list value.
         */
        val documentCaptured:  StateFlow<List<Image>>
        val documentProcessed: StateFlow<List<ParsedDocument>>
        fun cancel()
    }

    interface ObjectCaptureSession {
        /**
         * Reports the upload state as a plain string, not a typed status.
         */
        val uploadStatus: StateFlow<String>
        val capturesRaw:  StateFlow<List<ObjectCapture.Raw>>
        val capturesProcessed: StateFlow<List<ObjectCapture.Processed>>
        fun cancel()
    }

    /**
     * Combines both session types. The identical cancel() signatures collapse into one method, so
     * a single call covers the whole session.
     */
    interface CaptureActivitiesSession
        : DocumentCaptureSession
        , ObjectCaptureSession

    interface DependencyGraph {

        /**
         * Factories are keyed by KClass and receive the graph itself, so a factory can resolve its
         * own dependencies with get.
         */
        fun <T : Any> register(type: KClass<T>, factory: (DependencyGraph) -> T)

        fun <T : Any> get(type: KClass<T>): T

        /**
         * Differs from get only in returning null for an unregistered type, where get has no
         * nullable result.
         */
        fun <T : Any> getOrNull(type: KClass<T>): T?

        fun contains(type: KClass<*>): Boolean

        /**
         * The bounds require Impl to be a subtype of Interface, so a mismatched binding fails to
         * compile.
         */
        fun <Interface : Any, Impl : Interface> bindInterface(interfaceType: KClass<Interface>, implType: KClass<Impl>)
    }

    //endregion

}
