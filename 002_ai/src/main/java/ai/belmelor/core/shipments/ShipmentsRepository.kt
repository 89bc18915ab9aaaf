/*
 * Defines the contract that shipment features use to read and change shipments, scans, entries,
 * stored files and sharing links. Current data is exposed as StateFlows of lists and of maps keyed
 * by String, and most operations are suspend functions that report success or failure through
 * Result. The paged tree fetch instead returns a Flow of Results, and the deprecated image upload
 * returns a list of Results. Companion constants supply the default polling intervals and chunk
 * size used by the fetch methods. A nested builder assembles a plain key/value body for scan
 * updates, and two enums carry the wire strings for sort field and direction.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentEntryStatus
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.ShipmentSharing
import ai.belmelor.core.shipments.models.ShipmentSharingLinks
import ai.belmelor.core.shipments.models.ShipmentStorageEntry
import ai.belmelor.core.shipments.models.ShipmentTree
import ai.belmelor.core.shipments.models.ShipmentWithSharing
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Public api for shipments
 * */
interface ShipmentsRepository {

    // ─────────────────────────────────────────────────────────────
    // State
    // ─────────────────────────────────────────────────────────────
    val shipments: StateFlow<List<Shipment>>

    /**
     * True once an active-shipments fetch has completed (success or failure).
     */
    val hasLoadedShipments: StateFlow<Boolean>
    /**
     * Held apart from shipments, so shipments reached through sharing have their own list and
     * their own collectors.
     */
    val sharedShipments: StateFlow<List<Shipment>>

    val sharingLinks: StateFlow<ShipmentSharingLinks>

    /**
     * Has the same map-of-lists shape that the list overload of fetchShipmentScans returns.
     */
    val shipmentScans: StateFlow<Map<String, List<ShipmentScan>>>

    /**
     * Has the same shape that fetchMostRecentShipmentEntries returns.
     */
    val shipmentEntries: StateFlow<Map<String, List<ShipmentEntry>>>

    val shipmentTrees: StateFlow<List<ShipmentTree>>

    // ─────────────────────────────────────────────────────────────
    // Sort/fetch
    // ─────────────────────────────────────────────────────────────
    suspend fun fetchAllShipmentData(
        pollScansEvery: Long? = POLLING_INTERVAL_MS,
        updatedAfter: String? = null,
        updatedBefore: String? = null
    ): Result<List<ShipmentTree>>

    /**
     * Takes the same optional time bounds and 20_000L polling default as fetchAllShipmentData, but
     * yields a ShipmentWithSharing instead of a plain list of trees.
     */
    suspend fun fetchShipmentTrees(
        pollScansEvery: Long? = POLLING_INTERVAL_MS,
        updatedAfter: String? = null,
        updatedBefore: String? = null
    ): Result<ShipmentWithSharing>

    /**
     * Fetches all shipments in paged requests, emitting each page as a result.
     */
    fun fetchShipmentTreesInPages(
        updatedAfter: String? = null,
        updatedBefore: String? = null,
        chunkSize: Int = MAX_SHIPMENT_ID_CHUNK_SIZE
    ): Flow<Result<List<ShipmentTree>>>

    /**
     * Polls a newly created shipment till its final scan is processed
     */
    suspend fun pollShipmentTillProcessed(
        shipmentId: String,
        interval: Long = DEFAULT_PROCESSING_POLLING_INTERVAL
    ): Result<List<ShipmentScan>>

    // ─────────────────────────────────────────────────────────────
    // Shipment Modifications
    // ─────────────────────────────────────────────────────────────
    suspend fun createShipment(
        title: String,
        metadata: Map<String, Any>? = null
    ): Result<Shipment>

    /**
     * Returns the resulting Shipment, so callers can use the reply instead of a separate fetch.
     */
    suspend fun renameShipment(
        shipmentId: String,
        newTitle: String
    ): Result<Shipment>

    /**
     * Unlike createShipment, this metadata map allows null values, so a caller can pass an
     * explicit null for a key.
     */
    suspend fun updateShipmentMetadata(
        shipmentId: String,
        metadata: Map<String, Any?>
    ): Result<Shipment>

    suspend fun archiveShipment(shipmentId: String): Result<Shipment>

    /**
     * Takes many ids but yields a single Result, so the whole batch is reported as one success or
     * one failure.
     */
    suspend fun archiveShipments(shipmentIds: List<String>): Result<List<Shipment>>

    suspend fun unarchiveShipment(shipmentId: String): Result<Shipment>

    // ─────────────────────────────────────────────────────────────
    //  Shipment Scan Modifications
    // ─────────────────────────────────────────────────────────────

    suspend fun createShipmentScan(
        shipmentId: String,
        title: String,
        dimensions: Dimensions?,
        weight: Float?,
        freightClass: String?,
        locationData: LocationData?,
        notes: String?,
        userNotes: String?,
        status: String?,
        scanType: ShipmentScanType = ShipmentScanType.DOCUMENT
    ): Result<ShipmentScan>

    /**
     * A batch overload that groups scans by a String key. The single-id overload below returns a
     * bare list.
     */
    suspend fun fetchShipmentScans(
        shipmentIds: List<String>
    ): Result<Map<String, List<ShipmentScan>>>

    suspend fun fetchShipmentScans(
        shipmentId: String
    ): Result<List<ShipmentScan>>

    /**
     * Returns the shipment and its scans together as a Pair inside one Result.
     */
    suspend fun fetchShipmentAndScans(
        shipmentId: String
    ): Result<Pair<Shipment, List<ShipmentScan>>>

    /**
     * The caller passes the scan's current metadata along with the approval flag.
     */
    suspend fun updateShipmentScanQualityApprovedByUser(
        scanId: String,
        approved: Boolean,
        currentMetadata: Map<String, Any?>
    ): Result<ShipmentScan>

    /**
     * disapprovalReasons defaults to null, so callers that only mark a scan as reviewed can omit
     * it.
     */
    suspend fun updateShipmentScanReviewed(
        scanId: String,
        shipmentId: String,
        reviewed: Boolean,
        approved: Boolean,
        currentMetadata: Map<String, Any?>,
        disapprovalReasons: List<String>? = null
    ): Result<ShipmentScan>

    /**
     * Takes a raw metadata map. The overload below takes a request built with
     * UpdateShipmentScanRequest.Builder.
     */
    suspend fun updateShipmentScan(
        shipmentScanId: String,
        metadata: Map<String, Any?>
    ): Result<ShipmentScan>

    suspend fun updateShipmentScan(
        shipmentScanId: String,
        request: UpdateShipmentScanRequest
    ): Result<ShipmentScan>

    /**
     * Its dimensions match what Builder.manualDimensions writes into manual_* keys.
     */
    suspend fun updateShipmentScanManualDimensions(
        shipmentScanId: String,
        dimensions: Dimensions
    ): Result<ShipmentScan>

    /**
     * weight is nullable, matching Builder.weight, which stores a null value instead of omitting
     * the key.
     */
    suspend fun updateShipmentScanWeight(
        shipmentScanId: String,
        weight: Float?
    ): Result<ShipmentScan>

    /**
     * Also takes a new center point, unlike the manual-dimensions update.
     */
    suspend fun updateShipmentScanUserDimensions(
        shipmentScanId: String,
        dimensions: Dimensions,
        newCenter: Point3
    ): Result<ShipmentScan>

    suspend fun updateShipmentScanType(
        scanId: String,
        scanType: ShipmentScanType
    ): Result<ShipmentScan>

    suspend fun archiveShipmentScan(
        shipmentScanId: String
    ): Result<ShipmentScan>

    // ----------------------------------------------------------
    //  Shipment Entry Modifications
    // ----------------------------------------------------------
    suspend fun fetchShipmentEntries(
        shipmentScanId: String
    ): Result<List<ShipmentEntry>>

    /**
     * Fetches the most recent shipment entry for each shipment ID
     */
    suspend fun fetchMostRecentShipmentEntries(
        shipmentIds: List<String>
    ): Result<Map<String, List<ShipmentEntry>>>

    suspend fun createPickTicketShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String
    ): Result<ShipmentEntry>

    /**
     * Takes the snapshot as raw zip bytes plus a SnapshotValidation, and reports text progress
     * through an optional callback.
     */
    suspend fun processCloudDimensions(
        snapshotZipData: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?,
        validation: SnapshotValidation
    ): Result<Boolean>

    // ----------------------------------------------------------
    //  Shipment Storage Entry Modifications
    // ----------------------------------------------------------
    suspend fun uploadBarcodes(
        barcodeData: List<BaseBarcode>,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<Shipment>

    /**
     * Yields a single storage entry for one image.
     */
    suspend fun uploadUserImage(
        image: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<ShipmentStorageEntry>

    /**
     * Returns a List of Results instead of one Result, so each element carries its own success or
     * failure.
     */
    @Deprecated("This is depreciated in favor of uploadUserImage")
    suspend fun uploadImages(
        images: List<ByteArray>,
        shipmentId: String,
        shipmentScanId: String,
        status: ShipmentEntryStatus? = null,
        progressCallback: ((String) -> Unit)?
    ): List<Result<ShipmentStorageEntry>>

    /**
     * The optional progress callback is itself a suspend function that receives the bytes
     * downloaded so far and the total byte count.
     */
    suspend fun downloadPLYFile(
        storagePath: String,
        onProgress: (suspend (bytesDownloaded: Long, totalBytes: Long) -> Unit)? = null
    ): Result<ByteArray>

    suspend fun downloadImageFile(
        storagePath: String
    ): Result<ByteArray>

    suspend fun downloadUrl(
        url: String
    ): Result<ByteArray>

    // ----------------------------------------------------------
    //  Shipment Sharing Modifications
    // ----------------------------------------------------------
    suspend fun fetchSharingLinksSharedWithMe(): Result<List<ShipmentSharing>>

    /**
     * The counterpart of fetchSharingLinksSharedWithMe, for links in the other direction.
     */
    suspend fun fetchSharingLinksCreatedByMe(): Result<List<ShipmentSharing>>

    /**
     * expiration is an optional String that defaults to null.
     */
    suspend fun shareShipment(
        shipmentId: String,
        recipientEmail: String,
        expiration: String? = null
    ): Result<ShipmentSharing>

    // ─────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────
    fun clearShipments()

    // ─────────────────────────────────────────────────────────────
    // Constants
    // ─────────────────────────────────────────────────────────────
    companion object {
        // The default pollScansEvery for both fetchAllShipmentData and fetchShipmentTrees. It is
        // 20 seconds when read as milliseconds.
        const val POLLING_INTERVAL_MS = 20_000L
        // The default interval for pollShipmentTillProcessed.
        const val DEFAULT_PROCESSING_POLLING_INTERVAL = 2_000L
        // The default chunkSize for fetchShipmentTreesInPages.
        const val MAX_SHIPMENT_ID_CHUNK_SIZE = 300
        const val DEFAULT_SHIPMENT_TREE_PAGE_SIZE = 300
    }

    // ─────────────────────────────────────────────────────────────
    // Request Wrappers
    // ─────────────────────────────────────────────────────────────

    data class UpdateShipmentScanRequest(
        val body: Map<String, Any?> = emptyMap()
    ) {
        /**
         * Every setter returns the builder through apply, so calls can be chained. Calling the
         * same setter twice overwrites the earlier value, and a setter that is never called leaves
         * its key out of the body entirely.
         */
        class Builder {
            /**
             * Collects the fields until build is called. Keys are the snake_case names placed in
             * the request body.
             */
            private val fields = mutableMapOf<String, Any?>()

            /**
             * Sets only the updater id and leaves the other fields untouched.
             */
            fun updatedById(id: String) = apply { fields["updated_by_id"] = id }

            /**
             * Stores the larger of width and length as manual_width and the smaller as
             * manual_depth. For example, width 40, length 60 and height 30 give manual_width 60,
             * manual_depth 40 and manual_height 30. Equal sides give the same number for both
             * keys.
             */
            fun manualDimensions(dimensions: Dimensions) = apply {
                fields["manual_width"] = maxOf(dimensions.width, dimensions.length)
                fields["manual_height"] = dimensions.height
                fields["manual_depth"] = minOf(dimensions.width, dimensions.length)
            }

            /**
             * Uses the same ordering rule as manualDimensions, but writes user_* keys, so both
             * sets of dimensions can sit in one request.
             */
            fun userDimensions(dimensions: Dimensions) = apply {
                fields["user_width"] = maxOf(dimensions.width, dimensions.length)
                fields["user_height"] = dimensions.height
                fields["user_depth"] = minOf(dimensions.width, dimensions.length)
            }

            /**
             * Passing null still adds a weight key with a null value, which differs from never
             * calling this setter.
             */
            fun weight(w: Float?) = apply { fields["weight"] = w }

            /**
             * Like weight, a null here still writes the user_notes key.
             */
            fun userNotes(notes: String?) = apply { fields["user_notes"] = notes }

            /**
             * Takes a raw String rather than ShipmentScanType, so the caller chooses the exact
             * wire value.
             */
            fun scanType(type: String) = apply { fields["scan_type"] = type }

            /**
             * Nests the whole map under a single metadata key. A second call replaces the earlier
             * map rather than merging with it.
             */
            fun metadata(metadata: Map<String, Any?>) = apply { fields["metadata"] = metadata }

            /**
             * toMap copies the fields, so changes made to the builder after build do not reach the
             * returned request.
             */
            fun build() = UpdateShipmentScanRequest(fields.toMap())
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Shipment Sorting Options
    // ─────────────────────────────────────────────────────────────
    enum class ShipmentSortByType(val value: String) {
        TITLE("title"),
        CREATED_AT("created_at"),
        UPDATED_AT("updated_at"),
        WIDTH("width"),
        HEIGHT("height"),
        /**
         * The value is "depth", not "length", so code that reads value gets "depth" for this
         * constant.
         */
        LENGTH("depth"),
        WEIGHT("weight")
    }

    /**
     * Holds the short direction strings "desc" and "asc" that are passed along with a sort field.
     */
    enum class ShipmentSortOrder(val value: String) {
        DESCENDING("desc"),
        ASCENDING("asc")
    }
}
