/*
 * Declares the app's API contract on top of the generic ApiService: four verb methods and
 * postBytes move raw requests, and the many domain suspend methods (shipments, scans, entries,
 * sharing, documents, jobs, organization limits) are built on that contract. Every suspend method
 * returns a Result, so failures come back as values rather than thrown exceptions. Callers that
 * need authenticated requests set the token first through setBearerToken or the inherited
 * overrideBearerToken, which only forwards to it. Batched scan fetching is tied to the companion's
 * MAX_SHIPMENT_IDS_PER_REQUEST through a default argument.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ApiVersioning
import ai.belmelor.core.api.models.BarcodeItemRO
import ai.belmelor.core.api.models.CreateShipmentRequest
import ai.belmelor.core.api.models.CreateShipmentScanRequest
import ai.belmelor.core.api.models.DocumentUploadRO
import ai.belmelor.core.api.models.JobStatusRO
import ai.belmelor.core.api.models.OrganizationRO
import ai.belmelor.core.api.models.OrganizationScanLimitsRO
import ai.belmelor.core.api.models.ShipmentEntryRO
import ai.belmelor.core.api.models.ShipmentRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.ShipmentSharingRO
import ai.belmelor.core.api.models.ShipmentWithSharingRO
import ai.belmelor.core.api.models.SnapshotsRO
import ai.belmelor.core.api.models.StorageRO
import ai.belmelor.core.api.models.UpdateShipmentRequest
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.api.models.UserProfileRO
import ai.belmelor.core.documents.models.Document
import ai.belmelor.core.documents.models.DocumentInput
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.ShipmentEntryStatus
import ai.belmelor.core.shipments.models.ShipmentEntryType

import kotlin.reflect.KClass

// App-specific API service interface with shipments methods
interface FortressApiService : ApiService {
	// Generic requests; responseCast is the expected type of the decoded response.
	override suspend fun <T : Any> get(endpoint: String, responseCast: KClass<T>): Result<T>
	/**
	 * The body is typed Any, so whatever implements this must be able to serialize the concrete
	 * object it is given.
	 */
	override suspend fun <T : Any> post(endpoint: String, body: Any, responseCast: KClass<T>): Result<T>
	override suspend fun <T : Any> patch(endpoint: String, body: Any, responseCast: KClass<T>): Result<T>
	/**
	 * Unlike many HTTP clients, delete also takes a body.
	 */
	override suspend fun <T : Any> delete(endpoint: String, body: Any, responseCast: KClass<T>): Result<T>

	/**
	 * Sends bytes that are already encoded, so contentType (default application/json) and any
	 * non-null contentEncoding must match how those bytes were produced.
	 */
	suspend fun <T : Any> postBytes(
		endpoint: String,
		bodyBytes: ByteArray,
		responseCast: KClass<T>,
		contentType: String = "application/json",
		contentEncoding: String? = null
	): Result<T>

	suspend fun fetchUserProfile(): Result<UserProfileRO>
	suspend fun fetchOrganization(organizationId: String): Result<OrganizationRO>
	/**
	 * With no arguments this sorts by update time, newest first, with no date or title filter; it
	 * yields one ShipmentWithSharingRO, not a list.
	 */
	suspend fun fetchShipments(sortBy: ShipmentsRepository.ShipmentSortByType = ShipmentsRepository.ShipmentSortByType.UPDATED_AT,
							   sortOrder: ShipmentsRepository.ShipmentSortOrder = ShipmentsRepository.ShipmentSortOrder.DESCENDING,
							   updatedAfter: String? = null,
							   updatedBefore: String? = null,
							   titleSearch: String? = null): Result<ShipmentWithSharingRO>
	suspend fun fetchShipment(id: String): Result<ShipmentRO>
	suspend fun createShipment(body: CreateShipmentRequest): Result<ShipmentRO>
	suspend fun createShipmentScan(request: CreateShipmentScanRequest): Result<ShipmentScanRO>
	suspend fun patchShipment(shipmentId: String, request: UpdateShipmentRequest, operationName: String): Result<ShipmentRO>
	/**
	 * The barcode payload is a map from string keys to barcode lists, sent along with the id of
	 * the updating user.
	 */
	suspend fun updateShipmentBarcodes(
		shipmentId: String,
		updatedById: String,
		barcodesDto: Map<String, List<BarcodeItemRO>>
	): Result<ShipmentRO>
	suspend fun updateShipmentScan(scanId: String, body: UpdateShipmentScanBaseRequest): Result<ShipmentScanRO>
	suspend fun uploadShipmentEntryFile(organizationId: String, shipmentScanId: String, fileName: String, data: ByteArray, type: ShipmentEntryType): Result<StorageRO>
	/**
	 * The success value pairs the storage result with the created entry; status may be left null
	 * while createdById must always be given.
	 */
	suspend fun uploadShipmentEntry(organizationId: String, shipmentId: String, shipmentScanId: String, fileName: String, data: ByteArray, type: ShipmentEntryType, status: ShipmentEntryStatus? = null, createdById: String): Result<Pair<StorageRO, ShipmentEntryRO>>
	suspend fun createPickTicketShipmentEntry(shipmentId: String, shipmentScanId: String, jobId: String, fileName: String, createdById: String): Result<ShipmentEntryRO>
	suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScanRO>>
	/**
	 * The default chunkSize is MAX_SHIPMENT_IDS_PER_REQUEST (300); if each chunk is one request,
	 * 650 ids become chunks of 300, 300 and 50, merged into a single map.
	 */
	suspend fun fetchShipmentScans(shipmentIds: List<String>, chunkSize: Int = FortressApiService.MAX_SHIPMENT_IDS_PER_REQUEST): Result<Map<String, List<ShipmentScanRO>>>
	suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntryRO>>
	/**
	 * Snapshots map each key to a list of entries, whereas fetchMostRecentShipmentEntries maps
	 * each key to one entry of the given entryType.
	 */
	suspend fun fetchMostRecentShipmentSnapshots(shipmentIds: List<String>): Result<Map<String, List<ShipmentEntryRO>>>
	suspend fun fetchMostRecentShipmentEntries(shipmentIds: List<String>, entryType: String): Result<Map<String, ShipmentEntryRO>>
	suspend fun downloadImageFile(storageKey: String): Result<ByteArray>
	/**
	 * Download the content of an arbitrary URL.
	 */
	suspend fun downloadUrl(url: String): Result<ByteArray>
	/**
	 * onProgress is an optional suspend callback taking two Long values; passing null means no
	 * progress is reported.
	 */
	suspend fun downloadPLYFile(storageKey: String, onProgress: (suspend (Long, Long) -> Unit)? = null): Result<ByteArray>
	suspend fun uploadShipmentScanZip(organizationId: String, shipmentId: String, shipmentScanId: String, data: ByteArray): Result<SnapshotsRO>
	suspend fun queueProcessingJob(shipmentId: String, shipmentScanId: String, data: ByteArray): Result<SnapshotsRO>
	suspend fun fetchShipmentSharedRecords(): Result<List<ShipmentSharingRO>>
	suspend fun fetchShipmentSharedWithMeRecords(): Result<List<ShipmentSharingRO>>
	/**
	 * expiration is a nullable string that defaults to null.
	 */
	suspend fun createShipmentSharingRecord(userId: String, shipmentId: String, recipientEmail: String, expiration: String? = null): Result<ShipmentSharingRO>
	suspend fun fetchOrganizationMembers(profileId: String, organizationId: String): Result<List<UserProfileRO>>
	suspend fun renameShipment(shipmentId: String, updatedById: String, newTitle: String): Result<ShipmentRO>
	/**
	 * archived defaults to true, so the opposite state needs an explicit false; the same holds for
	 * archiveShipmentScan.
	 */
	suspend fun archiveShipment(shipmentId: String, updatedById: String, archived: Boolean = true): Result<ShipmentRO>
	suspend fun archiveShipmentScan(shipmentScanId: String, updatedById: String, archived: Boolean = true): Result<ShipmentScanRO>
	suspend fun fetchApiVersions(): Result<ApiVersioning>
	suspend fun uploadDocument(scanId: String, imageData: ByteArray): Result<DocumentUploadRO>
	suspend fun getJobStatus(jobId: String): Result<JobStatusRO>
	suspend fun createDocument(documentInput: DocumentInput): Result<Document>
	/**
	 * The update is given as a loose string-keyed map whose values may be null, so field names and
	 * types are not checked at compile time.
	 */
	suspend fun updateDocument(documentId: String, data: Map<String, Any?>): Result<Document>
	suspend fun fetchScanLimits(): Result<OrganizationScanLimitsRO>

	/**
	 * Being const in the companion, the value can serve as the default argument of
	 * fetchShipmentScans and be read as FortressApiService.MAX_SHIPMENT_IDS_PER_REQUEST.
	 */
	companion object {
		// Default chunk size for batched scan fetches by shipment IDs
		const val MAX_SHIPMENT_IDS_PER_REQUEST = 300
	}

	// Override the bearer token used for requests
	fun setBearerToken(token: String?)
	/**
	 * A default body here means implementers need only supply setBearerToken; a null token is
	 * forwarded unchanged.
	 */
	override fun overrideBearerToken(token: String?) {
		setBearerToken(token)
	}
}
