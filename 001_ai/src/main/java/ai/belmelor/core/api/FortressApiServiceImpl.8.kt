/*
 * Calls a remote shipment API over HTTP to share a shipment by email, list an organization's
 * members, and rename or archive shipments and shipment scans. Each network method builds a URL
 * from getBaseUrl(), sends it through HttpClient with getAuthHeaders(), and returns the decoded
 * response or any thrown exception as a Result. The rename and archive methods only build typed
 * update requests and hand them to patchShipment_BWLJW6A or updateShipmentScan_0E7RQCE, which do
 * the network work.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.models.ArchiveShipmentRequest
import ai.belmelor.core.api.models.ArchiveShipmentScanRequest
import ai.belmelor.core.api.models.ShipmentRO
import ai.belmelor.core.api.models.ShipmentScanRO
import ai.belmelor.core.api.models.ShipmentSharingRO
import ai.belmelor.core.api.models.UpdateShipmentRequest
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.api.models.UpdateShipmentTitleRequest
import ai.belmelor.core.api.models.UserProfileRO
import ai.belmelor.core.common.Log
import io.ktor.http.encodeURLParameter
import kotlin.time.Clock

class FortressApiServiceImpl : FortressApiService {

    companion object {
        private const val TAG = "FortressApiService"
    }

    override suspend fun createShipmentSharingRecord_yxL6bBk(
        userId: String,
        shipmentId: String,
        recipientEmail: String,
        expiration: String?
    ): Result<ShipmentSharingRO> = try {
        // Only recipientEmail and expiration are percent-encoded, so characters such as '@' or '+'
        // in an address survive the query string; shipmentId and userId are appended as given.
        val queryParams = buildString {
            append("shipment_id=$shipmentId")
            append("&recipient_email=${recipientEmail.encodeURLParameter()}")
            append("&user_id=$userId")
            // Without an expiration the share link is valid until the far-future default
            append("&expiration=${(expiration ?: "2099-12-31T23:59:59Z").encodeURLParameter()}")
        }

        val url = "${getBaseUrl()}/sharing/share_link_with_email?" + queryParams
        Log.d(TAG, "Create Shipment Sharing Record: $url")

        // The POST body is an empty JSON string; all data travels in the query
        val body = HttpClient.json.encodeToString<String>("").encodeToByteArray()

        val response = HttpClient.request("POST", url, getAuthHeaders(), body)
        // A non-success status skips reading the body and yields a failure carrying the status
        // code.
        if (response.isSuccessful) {
            val jsonStr = response.bodyAsText()
            Result.success(HttpClient.json.decodeFromString<ShipmentSharingRO>(jsonStr))
        } else {
            Result.failure(Exception("Failed to create sharing record: ${response.statusCode}"))
        }
    } catch (e: Exception) {
        // Network errors and JSON decoding errors are returned as Result.failure instead of
        // propagating to the caller.
        Result.failure(e)
    }

    override suspend fun fetchOrganizationMembers_0E7RQCE(
        profileId: String,
        organizationId: String
    ): Result<List<UserProfileRO>> = try {
        val url = "${getBaseUrl()}/organizations/members?requesting_user_id=$profileId&org_id=$organizationId"
        Log.d(TAG, "Fetch Organization Members: $url")

        // The status code is not checked here, so any reply body goes to the list decoder, and a
        // decoding exception becomes Result.failure.
        val response = HttpClient.get(url, getAuthHeaders())
        val jsonStr = response.bodyAsText()
        Result.success(HttpClient.json.decodeFromString<List<UserProfileRO>>(jsonStr))
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun renameShipment_BWLJW6A(shipmentId: String, updatedById: String, newTitle: String): Result<ShipmentRO> {
        // The request is typed as the UpdateShipmentRequest supertype so the shared patch helper
        // can take either title or archive updates.
        val request: UpdateShipmentRequest = UpdateShipmentTitleRequest(
            updatedById = updatedById,
            title       = newTitle
        )
        return patchShipment_BWLJW6A(shipmentId, request, "Rename Shipment")
    }

    override suspend fun archiveShipment_BWLJW6A(shipmentId: String, updatedById: String, archived: Boolean): Result<ShipmentRO> {
        // Archiving stores the current instant as an ISO-8601 string, while unarchiving sends null
        // to clear the field.
        val archivedValue: String? = if (archived) Clock.System.now().toString() else null
        val request: UpdateShipmentRequest = ArchiveShipmentRequest(
            updatedById = updatedById,
            archived    = archivedValue
        )
        return patchShipment_BWLJW6A(shipmentId, request, "Archive Shipment (archived=$archived)")
    }

    override suspend fun archiveShipmentScan_BWLJW6A(shipmentScanId: String, updatedById: String, archived: Boolean): Result<ShipmentScanRO> {
        // Uses the same timestamp-or-null rule as shipment archiving, but for the scan update
        // request type.
        val archivedValue: String? = if (archived) Clock.System.now().toString() else null
        val request: UpdateShipmentScanBaseRequest = ArchiveShipmentScanRequest(
            updatedById = updatedById,
            archived    = archivedValue
        )
        return updateShipmentScan_0E7RQCE(shipmentScanId, request)
    }

}
