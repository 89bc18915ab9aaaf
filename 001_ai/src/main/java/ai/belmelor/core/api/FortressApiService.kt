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
import ai.belmelor.core.shipments.models.ShipmentEntryType
import kotlin.reflect.KClass

/**
 * Adds the domain endpoints to the generic HTTP verbs of ApiService. Every endpoint returns a
 * Result, so failures reach callers as values through the same channel as successes.
 */
interface FortressApiService : ApiService {

    /**
     * Accepts null. This is the single place the bearer token is set, and the deprecated
     * overrideBearerToken routes through it.
     */
    fun setBearerToken(token: String?)

    /**
     * A default body means implementations of this interface only write setBearerToken. Both entry
     * points then always change the same token.
     */
    override fun overrideBearerToken(token: String?) {
        // Forwards the value unchanged, including null, so the deprecated path behaves exactly
        // like setBearerToken.
        setBearerToken(token)
    }

    /**
     * Restated from ApiService without a body, so the four verbs stay abstract and every
     * implementation must provide them.
     */
    override suspend fun <T : Any> get(endpoint: String, responseCast: KClass<T>): Result<T>
    /**
     * body is typed Any, so turning it into a request payload is left to the implementation.
     * responseCast names the decoded type for the same erasure reason as in ApiService.
     */
    override suspend fun <T : Any> post(
        endpoint: String,
        body: Any,
        responseCast: KClass<T>
    ): Result<T>

    /**
     * Same shape as post. PATCH sends only the fields being changed, as the partial-request
     * endpoints further down rely on.
     */
    override suspend fun <T : Any> patch(
        endpoint: String,
        body: Any,
        responseCast: KClass<T>
    ): Result<T>

    /**
     * Unlike the other verbs here, delete also takes a body, so implementations must send a
     * payload with DELETE requests.
     */
    override suspend fun <T : Any> delete(
        endpoint: String,
        body: Any,
        responseCast: KClass<T>
    ): Result<T>

    /**
     * Fetch the current user's profile.
     */
    suspend fun fetchUserProfile(): Result<UserProfileRO>

    /**
     * Fetch organization details by ID.
     */
    suspend fun fetchOrganization(organizationId: String): Result<OrganizationRO>

    /**
     * Fetch all shipments accessible by the current user.
     * Optional date filters allow caller to avoid redownloading unneeded records:
     * - If neither date is provided, fetches all records (initial fetch)
     * - If only updateAfter provided, fetches records updated after that timestamp
     * - If only updatedBefore provided, fetches records updated before that timestamp
     * - If both are provided, it fetches records updated in that time window.
     *      Used for paginated downloads, i.e if a user purges data for anything older than 1 year but limits the
     *      windows sync to last 90 days, you can do 2 fetch calls to stagger the retrieval of shipments.
     *      The first call will fetch all up to 1 year old, the second will have updatedBefore equal to the lowest record
     *      identifier from the first, then continue by doing the actual updatedAfter filter as normal.
     */
    suspend fun fetchShipments(updatedAfter: String? = null, updatedBefore: String? = null): Result<ShipmentWithSharingRO>

    /**
     * Create a new shipment.
     */
    suspend fun createShipment(body: CreateShipmentRequest): Result<ShipmentRO>

    /**
     * Create a new shipment scan record.
     */
    suspend fun createShipmentScan(request: CreateShipmentScanRequest): Result<ShipmentScanRO>

    /**
     * Update a shipment with partial data (PATCH). Used for silent record creation operations
     * like document creation, scan count updates, etc. Updates reach both the shipment owner
     * and shared users via Supabase Realtime distribution to all connected clients.
     *
     * @param shipmentId The shipment to update
     * @param request The partial update request (null fields are omitted)
     * @param operationName Name of the operation for logging (e.g. "createDocument", "updateScanCount")
     * @return The updated ShipmentRO
     */
    suspend fun patchShipment(
        shipmentId: String,
        request: UpdateShipmentRequest,
        operationName: String
    ): Result<ShipmentRO>

    /**
     * Update shipment barcodes.
     */
    suspend fun updateShipmentBarcodes(
        shipmentId: String,
        updatedById: String,
        barcodesDto: Map<String, List<BarcodeItemRO>>
    ): Result<ShipmentRO>

    /**
     * Update shipment scan metadata. This is the canonical update path for shipment-scan records —
     * the client writes only what it changed via the partial `UpdateShipmentScanBaseRequest`.
     *
     * **Normal (default) mode** — send only the fields you're changing. `processWithAI` may be
     * set to `false` to tell the server to skip the AI processing pipeline for this update
     * (e.g. re-uploading photos on a PLY shipment that the user has manually fixed).
     * `stageName` sends the last-completed client stage, from which the server derives the next
     * processing stage.
     *
     * **Enhance-alignment mode** — pass a non-null `isPublicRatio`, `docDimensions`, and
     * `is3DShipment`. The server detects this by non-null `isPublicRatio` and ignores
     * `processWithAI` / `stageName` entirely, enqueuing to the enhance-alignment pipeline.
     * Exits as soon as the server returns a `jobId`; polling is the caller's responsibility.
     *
     * @param scanId The shipment scan ID being updated
     * @param body Which fields to update and how to process
     */
    suspend fun updateShipmentScan(scanId: String, body: UpdateShipmentScanBaseRequest): Result<ShipmentScanRO>

    /**
     * Upload a shipment entry file, create the entry record, and attach the entry
     * to the shipment-scan record's `shipment_link`.
     *
     * Three atomic operations under a single auth check:
     *  1. Generates a storage key, uploads to `/api/upload/direct`, and creates a
     *     shipment-entry record in Postgres.
     *  2. Fetches the existing `shipment_link` from Contentful (if any) and appends
     *     the new entry ID, preserving previously linked entries.
     *  3. Updates Contentful with the new entry ID and file metadata directly.
     */
    suspend fun uploadShipmentEntry(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType,
        createdById: String,
    ): Result<Pair<StorageRO, ShipmentEntryRO>>

    /**
     * Create a pick ticket entry, link the shipment entry and label shipment entry to the pick ticket,
     * generate a storage key, update Contentful's shipment_link, and upload the file directly.
     * Pdf file binary data is extracted from the supplied job. (job needs to be complete)
     */
    suspend fun createPickTicketShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String,
        createdById: String,
    ): Result<ShipmentEntryRO>


    /**
     * Fetch all scan records for a shipment (ordered by creation date).
     */
    suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScanRO>>

    /**
     * Batch-fetch all shipment scans for a set of shipment IDs in a single request.
     * Returns a map of shipmentId → sorted list of scans, with shipments that have no scans omitted.
     */
    suspend fun fetchShipmentScans(shipmentIds: List<String>): Result<Map<String, List<ShipmentScanRO>>>

    /**
     * Fetch all entries for a shipment and linked shipment scan
     */
    suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntryRO>>

    /**
     * Batch-fetch the most recent snapshot entry for each of the given shipments in one request.
     * Failed lookups on individual shipments are silently omitted; caller should treat missing
     * entries as "no snapshot available".
     */
    suspend fun fetchMostRecentShipmentSnapshots(shipmentIds: List<String>): Result<Map<String, List<ShipmentEntryRO>>>

    /**
     * Batch-fetch the most-recent shipment entry of a specific type for each shipment in one request.
     * Mirrors fetchMostRecentShipmentSnapshots but for arbitrary entry types (video, 3D model, etc.)
     * Shipments with no matching entry are omitted from the result map.
     *
     * Returned file blobs are already ZIP-extracted on the server — file.base64EncodedData contains
     * the raw content, and file.fileName has had the .zip suffix stripped.
     *
     * @param shipmentIds The shipment IDs to fetch entries for.
     * @param entryType `ShipmentEntryType` discriminator, e.g. `ShipmentEntryType.VIDEO.value`.
     */
    suspend fun fetchMostRecentShipmentEntries(
        shipmentIds: List<String>,
        entryType: String,
    ): Result<Map<String, ShipmentEntryRO>>

    /**
     * Download an image file from Dropbox via the API.
     * The storage key must be in the format {folder}/{databaseId}.defx
     * e.g "shipmentFiles/{shipment_databaseId}.defx"
     */
    suspend fun downloadImageFile(storageKey: String): Result<ByteArray>

    /**
     * Download the raw bytes found at the given URL.
     */
    suspend fun downloadUrl(url: String): Result<ByteArray>

    /**
     * Download a PLY file from Dropbox via the API with streaming progress support.
     *
     * Same URL-construction logic as [downloadImageFile]:
     * - Full `https://` URLs are used as-is
     * - Relative token URLs (`/api/downloadFile?id=…`) are prefixed with the base URL
     * - Bare storage keys are wrapped into a streaming endpoint URL
     *
     * The [onProgress] callback fires periodically with (bytesReceived, totalBytes) so
     * callers can supply OS-level foreground-service notification updates to users.
     */
    suspend fun downloadPLYFile(
        storageKey: String,
        onProgress: (suspend (Long, Long) -> Unit)? = null,
    ): Result<ByteArray>

    /**
     * Unified upload: posts a multiplart "application/zip" ByteArray  to the API URL `/api/photogrammetry/online`.
     * Server extracts contents, uploads files directly to Dropbox,
     * updates the shipment scan record, and queues postprocessing — all atomically.
     */
    suspend fun uploadShipmentScanZip(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray,
    ): Result<SnapshotsRO>

    /**
     * Cloud processing: posts a multipart "application/zip" ByteArray to the API URL `/api/queue`
     * for alignment processing only — NO Dropbox upload, NO scan-record update.
     * The server enqueues the GPU alignment job and returns immediately (fire-and-forget).
     */
    suspend fun queueProcessingJob(
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray,
    ): Result<SnapshotsRO>

    /**
     * Fetch shipment sharing records (shared-by-me).
     */
    suspend fun fetchShipmentSharedRecords(): Result<List<ShipmentSharingRO>>

    /**
     * Fetch records shared-with-me.
     */
    suspend fun fetchShipmentSharedWithMeRecords(): Result<List<ShipmentSharingRO>>

    /**
     * Create a shipment sharing records.
     */
    suspend fun createShipmentSharingRecord(
        userId: String,
        shipmentId: String,
        recipientEmail: String,
        expiration: String? = null,
    ): Result<ShipmentSharingRO>

    // ─── Organization Management ────────────────────────────────────────

    /**
     * Fetch active members of an organization.
     */
    suspend fun fetchOrganizationMembers(
        profileId: String,
        organizationId: String
    ): Result<List<UserProfileRO>>


    /**
     * Rename a shipment.
     */
    suspend fun renameShipment(
        shipmentId: String,
        updatedById: String,
        newTitle: String,
    ): Result<ShipmentRO>

    /**
     * Archive or unarchive a shipment. Local deletion is the caller's responsibility.
     */
    suspend fun archiveShipment(
        shipmentId: String,
        updatedById: String,
        archived: Boolean = true,
    ): Result<ShipmentRO>

    /**
     * Archive a shipment scan record.
     */
    suspend fun archiveShipmentScan(
        shipmentScanId: String,
        updatedById: String,
        archived: Boolean = true,
    ): Result<ShipmentScanRO>

    /**
     * Version 1 API
     */
    suspend fun fetchApiVersions(): Result<ApiVersioning>




    // ─── Document Processing, File Uploads ────────────────────

    /**
     * Upload document image to the Insights API for AI processing.
     */
    suspend fun uploadDocument(scanId: String, imageData: ByteArray): Result<DocumentUploadRO>

    /**
     * Get the status of an async processing job.
     */
    suspend fun getJobStatus(jobId: String): Result<JobStatusRO>

    /**
     * Create a document record in Contentful for the active shipment.
     */
    suspend fun createDocument(documentInput: DocumentInput): Result<Document>

    /**
     * Update a Contentful document record (used for asset linking after document creation).
     */
    suspend fun updateDocument(
        documentId: String,
        data: Map<String, Any>
    ): Result<Document>

    /**
     * Get org scan limits with current usage for (this month).
     */
    suspend fun fetchScanLimits(): Result<OrganizationScanLimitsRO>
}
