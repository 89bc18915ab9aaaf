/*
 * Defines the contract for shipment data: shipments, shared shipments, sharing links, scans,
 * entries and trees are exposed as read-only StateFlows, and suspend operations fetch, create,
 * update, archive, upload and download data. Nearly every operation wraps its outcome in Result,
 * so failures come back as values and are not thrown. The nested UpdateShipmentScanRequest.Builder
 * puts snake_case field names into a map. It orders width and length so the larger becomes width
 * and the smaller becomes depth, and a later call for the same key overwrites the earlier value.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.ShipmentSharing
import ai.belmelor.core.shipments.models.ShipmentSharingLinks
import ai.belmelor.core.shipments.models.ShipmentStorageEntry
import ai.belmelor.core.shipments.models.ShipmentTree
import ai.belmelor.core.shipments.models.ShipmentWithSharing

import kotlinx.coroutines.flow.StateFlow

/**
 * Shipments repository for managing shipment data
 */
interface ShipmentsRepository {
    // Shipment data flows
    val shipments: StateFlow<List<Shipment>>
    val sharedShipments: StateFlow<List<Shipment>>
    /**
     * Nullable, so collectors must handle a state with no sharing links at all.
     */
    val sharingLinks: StateFlow<ShipmentSharingLinks?>

    // Shipment scan data flows
    val shipmentScans: StateFlow<Map<String, List<ShipmentScan>>>

    // Shipment entry data flows
    val shipmentEntries: StateFlow<Map<String, List<ShipmentEntry>>>

    // Shipment trees
    val shipmentTrees: StateFlow<List<ShipmentTree>>

    // Data fetching
    suspend fun fetchAllShipmentData(
        pollScansEvery: Long? = ShipmentsRepository.POLLING_INTERVAL_MS,
        updatedAfter: String? = null,
        updatedBefore: String? = null
    ): Result<List<ShipmentTree>>
    /**
     * Takes the same optional arguments and defaults as fetchAllShipmentData, but returns a
     * ShipmentWithSharing in one Result instead of a list of trees.
     */
    suspend fun fetchShipmentTrees(
        pollScansEvery: Long? = ShipmentsRepository.POLLING_INTERVAL_MS,
        updatedAfter: String? = null,
        updatedBefore: String? = null
    ): Result<ShipmentWithSharing>
    /**
     * The interval defaults to 2000 ms, ten times more frequent than the 20000 ms default used by
     * the fetch methods.
     */
    suspend fun pollShipmentTillProcessed(
        shipmentId: String,
        interval: Long = ShipmentsRepository.DEFAULT_PROCESSING_POLLING_INTERVAL
    ): Result<List<ShipmentScan>>

    // Shipment CRUD
    suspend fun createShipment(
        title: String,
        metadata: Map<String, Any?>? = null
    ): Result<Shipment>
    suspend fun renameShipment(shipmentId: String, newTitle: String): Result<Shipment>
    suspend fun updateShipmentMetadata(shipmentId: String, metadata: Map<String, Any?>): Result<Shipment>
    suspend fun archiveShipment(shipmentId: String): Result<Shipment>
    /**
     * One Result covers the whole list, unlike uploadImages, which returns a separate Result for
     * each image.
     */
    suspend fun archiveShipments(shipmentIds: List<String>): Result<List<Shipment>>
    suspend fun unarchiveShipment(shipmentId: String): Result<Shipment>

    // Shipment Scan CRUD
    suspend fun createShipmentScan(
        shipmentId: String,
        title: String,
        dimensions: Dimensions?,
        weight: Float?,
        freightClass: String?,
        locationData: LocationData?,
        notes: String?,
        status: String?,
        scanType: ShipmentScanType = ShipmentScanType.DOCUMENT
    ): Result<ShipmentScan>
    /**
     * Overloaded by argument type: the list form returns a map of scan lists, and the single-id
     * form below returns one list.
     */
    suspend fun fetchShipmentScans(shipmentIds: List<String>): Result<Map<String, List<ShipmentScan>>>
    suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScan>>
    suspend fun fetchShipmentAndScans(shipmentId: String): Result<Pair<Shipment, List<ShipmentScan>>>
    suspend fun updateShipmentScanQualityApprovedByUser(
        scanId: String,
        approved: Boolean,
        currentMetadata: Map<String, Any?>
    ): Result<ShipmentScan>
    suspend fun updateShipmentScanReviewed(
        scanId: String,
        shipmentId: String,
        reviewed: Boolean,
        approved: Boolean,
        currentMetadata: Map<String, Any?>,
        disapprovalReasons: List<String>? = null
    ): Result<ShipmentScan>
    /**
     * Overloaded: this form sends a raw metadata map, and the next one sends a request assembled
     * with UpdateShipmentScanRequest.Builder.
     */
    suspend fun updateShipmentScan(shipmentScanId: String, metadata: Map<String, Any?>): Result<ShipmentScan>
    suspend fun updateShipmentScan(shipmentScanId: String, request: UpdateShipmentScanRequest): Result<ShipmentScan>
    suspend fun updateShipmentScanManualDimensions(shipmentScanId: String, dimensions: Dimensions): Result<ShipmentScan>
    /**
     * Weight is nullable here, matching Builder.weight, which stores a null under the weight key.
     */
    suspend fun updateShipmentScanWeight(shipmentScanId: String, weight: Float?): Result<ShipmentScan>
    suspend fun updateShipmentScanUserDimensions(
        shipmentScanId: String,
        dimensions: Dimensions,
        newCenter: Point3
    ): Result<ShipmentScan>
    suspend fun updateShipmentScanType(scanId: String, scanType: ShipmentScanType): Result<ShipmentScan>
    suspend fun archiveShipmentScan(shipmentScanId: String): Result<ShipmentScan>

    // Shipment Entry CRUD
    suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntry>>
    suspend fun fetchMostRecentShipmentEntries(shipmentIds: List<String>): Result<Map<String, List<ShipmentEntry>>>
    suspend fun createPickTicketShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String
    ): Result<ShipmentEntry>

    // Scan upload processing
    suspend fun processCloudDimensions(
        snapshotZipData: ByteArray,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?,
        validation: SnapshotValidation
    ): Result<Boolean>
    /**
     * Returns the Shipment rather than the scan, although both ids are passed.
     */
    suspend fun uploadBarcodes(
        barcodeData: List<BaseBarcode>,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): Result<Shipment>
    /**
     * Returns a plain list of Results, so some images can succeed while others fail, and callers
     * must inspect each element.
     */
    suspend fun uploadImages(
        images: List<ByteArray>,
        shipmentId: String,
        shipmentScanId: String,
        progressCallback: ((String) -> Unit)?
    ): List<Result<ShipmentStorageEntry>>

    // File downloads
    suspend fun downloadPLYFile(
        storagePath: String,
        onProgress: (suspend (downloadedBytes: Long, totalBytes: Long) -> Unit)? = null
    ): Result<ByteArray>
    suspend fun downloadImageFile(storagePath: String): Result<ByteArray>
    suspend fun downloadUrl(url: String): Result<ByteArray>

    // Sharing
    suspend fun fetchSharingLinksSharedWithMe(): Result<List<ShipmentSharing>>
    suspend fun fetchSharingLinksCreatedByMe(): Result<List<ShipmentSharing>>
    /**
     * Expiration is optional and defaults to null.
     */
    suspend fun shareShipment(
        shipmentId: String,
        recipientEmail: String,
        expiration: String? = null
    ): Result<ShipmentSharing>

    // State management
    fun clearShipments()

    /**
     * These constants are the default arguments for the polling parameters declared above.
     */
    companion object {
        const val POLLING_INTERVAL_MS = 20000L // 20 seconds
        const val DEFAULT_PROCESSING_POLLING_INTERVAL = 2000L
    }

    /**
     * Wraps the finished field map, which is empty by default; because it is a data class, two
     * requests with equal maps compare equal.
     */
    data class UpdateShipmentScanRequest(val body: Map<String, Any?> = emptyMap()) {
        class Builder {
            /**
             * Holds one entry per key, so calling the same setter twice keeps only the last value.
             */
            private val fields: MutableMap<String, Any?> = mutableMapOf()

            fun updatedById(id: String) = apply { fields["updated_by_id"] = id }

            /**
             * Width takes the larger of width and length, and depth takes the smaller. For width
             * 30, length 50 and height 20, manual_width is 50, manual_depth is 30 and
             * manual_height is 20. When width equals length, both keys get that value.
             */
            fun manualDimensions(dimensions: Dimensions) = apply {
                fields["manual_width"] = maxOf(dimensions.width, dimensions.length)
                fields["manual_height"] = dimensions.height
                fields["manual_depth"] = minOf(dimensions.width, dimensions.length)
            }

            /**
             * Applies the same ordering rule as manualDimensions under the user_ prefix. Calling
             * both methods sets six separate keys.
             */
            fun userDimensions(dimensions: Dimensions) = apply {
                fields["user_width"] = maxOf(dimensions.width, dimensions.length)
                fields["user_height"] = dimensions.height
                fields["user_depth"] = minOf(dimensions.width, dimensions.length)
            }

            /**
             * A null argument still creates the key with a null value, so the map differs from one
             * where weight was never set.
             */
            fun weight(w: Float?) = apply { fields["weight"] = w }

            /**
             * Accepts a raw String, whereas updateShipmentScanType on the repository takes a
             * ShipmentScanType.
             */
            fun scanType(type: String) = apply { fields["scan_type"] = type }

            /**
             * Stores the whole map as one value under the metadata key, replacing any earlier
             * metadata set on this builder.
             */
            fun metadata(metadata: Map<String, Any?>) = apply { fields["metadata"] = metadata }

            /**
             * toMap copies the fields, so later calls on this builder do not change a request that
             * has already been built.
             */
            fun build() = UpdateShipmentScanRequest(fields.toMap())
        }
    }
}
