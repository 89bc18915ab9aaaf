/*
 * Wraps the backend's REST endpoints behind FortressApiService and turns most calls into a Result
 * instead of letting network or parsing exceptions escape. Every URL except the one handed to
 * downloadUrl is getBaseUrl() plus a path. Authenticated calls take their headers from
 * getAuthHeaders, which reads the token stored by setBearerToken, so that token must be set before
 * those calls or they go out without an Authorization header. The generic
 * get/post/postBytes/patch/delete helpers go through processRequest, while the named endpoint
 * methods build their own URL, encode a body with HttpClient.json, send it through HttpClient and
 * decode the reply. Several flows chain these methods: uploadShipmentEntry stores a file and then
 * records an entry pointing at its storage key, rename, archive and barcode updates reuse
 * patchShipment or updateShipmentScan, and the bulk fetches split id lists into batches fetched
 * concurrently.
 */
package ai.belmelor.core.api

import ai.belmelor.core.api.exceptions.OrgNotVerifiedException
import ai.belmelor.core.api.models.ApiVersioning
import ai.belmelor.core.api.models.ApiVersioningRO
import ai.belmelor.core.api.models.ArchiveShipmentRequest
import ai.belmelor.core.api.models.ArchiveShipmentScanRequest
import ai.belmelor.core.api.models.BarcodeItemRO
import ai.belmelor.core.api.models.CreateShipmentRequest
import ai.belmelor.core.api.models.CreateShipmentScanRequest
import ai.belmelor.core.api.models.DocumentInputRequest
import ai.belmelor.core.api.models.DocumentRO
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
import ai.belmelor.core.api.models.UpdateShipmentBarcodesRequest
import ai.belmelor.core.api.models.UpdateShipmentRequest
import ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest
import ai.belmelor.core.api.models.UpdateShipmentTitleRequest
import ai.belmelor.core.api.models.UserProfileRO
import ai.belmelor.core.api.models.toDocumentInputRequest
import ai.belmelor.core.auth.JWT
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toJsonObject
import ai.belmelor.core.documents.models.Document
import ai.belmelor.core.documents.models.DocumentInput
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.ShipmentEntryStatus
import ai.belmelor.core.shipments.models.ShipmentEntryType
import io.ktor.http.encodeURLParameter
import kotlin.reflect.KClass
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fortress API implementation using KMP HttpClient.
 */
class FortressApiServiceImpl : FortressApiService {
    
    companion object {
        /**
         * Same text as the literal tag passed to Log in the earlier methods, so log lines from
         * this class share one tag.
         */
        private const val TAG = "FortressApiService"

        /**
         * Default expiration date for share links that are created without an expiration date.
         */
        private const val NEVER_EXPIRES_ON = "2099-12-31T23:59:59Z"
    }
    
    /**
     * Read by getAuthHeaders on every request, so a change made through setBearerToken affects
     * only requests built after it; fetchUserProfile also decodes it to find the current profile
     * id.
     */
    private var bearerToken: String? = null

    /**
     * Request URLs are this origin followed by a path that starts with a slash, as in getBaseUrl()
     * + "/health"; downloadUrl is the one request that does not use it.
     */
    internal fun getBaseUrl(): String {
        return BelmelorConstants.URLs.FORTRESS_API_ORIGIN
    }
    
    /**
     * An explicit overrideAccessToken takes precedence over the stored token. With neither, the
     * map is empty, so the request carries no Authorization and no Content-Type header, and a JSON
     * body then goes out with no declared content type unless the caller adds one, as postBytes
     * does.
     */
    internal fun getAuthHeaders(overrideAccessToken: String? = null): Map<String, String> {
        val token = overrideAccessToken ?: bearerToken
        return if (token != null) {
            mapOf(
                "Authorization" to "Bearer $token",
                "Content-Type" to "application/json"
            )
        } else {
            emptyMap()
        }
    }
    
    /**
     * Passing null clears the token, after which getAuthHeaders returns an empty map.
     */
    override fun setBearerToken(token: String?) {
        bearerToken = token
    }
    
    /**
     * HttpClient.get fixes the verb, so the lambda ignores its method argument, and "GET" is used
     * only for the log line in processRequest.
     */
    override suspend fun <T : Any> get(endpoint: String, responseCast: KClass<T>): Result<T> {
        return processRequest("GET", endpoint, responseCast) { url, _ ->
            HttpClient.get(url, getAuthHeaders())
        }
    }
    
    /**
     * The body goes through HttpClient.encodeBody, and the reply is decoded into responseCast by
     * processRequest.
     */
    override suspend fun <T : Any> post(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return processRequest("POST", endpoint, responseCast) { url, method ->
            HttpClient.request(method, url, getAuthHeaders(), HttpClient.encodeBody(body))
        }
    }

    override suspend fun <T : Any> postBytes(
        endpoint: String,
        bodyBytes: ByteArray,
        responseCast: KClass<T>,
        contentType: String,
        contentEncoding: String?
    ): Result<T> {
        // Header maps are joined with +, where a later map replaces keys of an earlier one, so
        // contentType overwrites the JSON Content-Type from getAuthHeaders and Content-Encoding is
        // added only when contentEncoding is non-null. For example, no token, contentType
        // "application/gzip" and no encoding give headers holding only that Content-Type.
        return processRequest("POST", endpoint, responseCast) { url, method ->
            HttpClient.request(
                method,
                url,
                getAuthHeaders() +
                    mapOf("Content-Type" to contentType) +
                    (contentEncoding?.let { mapOf("Content-Encoding" to it) } ?: emptyMap()),
                bodyBytes
            )
        }
    }
    
    override suspend fun <T : Any> patch(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        return processRequest("PATCH", endpoint, responseCast) { url, method ->
            HttpClient.request(method, url, getAuthHeaders(), HttpClient.encodeBody(body))
        }
    }
    
    override suspend fun <T : Any> delete(endpoint: String, body: Any, responseCast: KClass<T>): Result<T> {
        // DELETE carries an encoded body exactly like POST and PATCH.
        return processRequest("DELETE", endpoint, responseCast) { url, method ->
            HttpClient.request(method, url, getAuthHeaders(), HttpClient.encodeBody(body))
        }
    }

    /**
     * Shared path for the generic helpers. It builds the URL, runs the supplied call with (url,
     * method), reads the body as text, and decodes it into responseCast only when the status is
     * successful.
     */
    private suspend fun <T : Any> processRequest(
        method: String,
        endpoint: String,
        responseCast: KClass<T>,
        executeNetworkCall: suspend (String, String) -> HttpClient.Response
    ): Result<T> {
        return try {
            val url = getBaseUrl() + endpoint
            Log.d("FortressApiService", "$method request: $url")

            // The verb is passed back into the lambda so post, patch and delete can share one
            // HttpClient.request call shape.
            val response: HttpClient.Response = executeNetworkCall(url, method)
            // The body is read before the status is checked, so the server's text is available for
            // both the success and the error branches.
            val responseText = response.bodyAsText()

            if (response.isSuccessful) {
                try {
                    // When the caller asks for String, the raw text is returned without JSON
                    // decoding. The unchecked cast holds because T is String in that case.
                    val parsedData = if (responseCast == String::class) {
                        responseText as T
                    } else {
                        // T is not reified in this generic method, so decoding is done by KClass
                        // instead of with a reified type.
                        HttpClient.decodeFromStringWithClass(responseText, responseCast)
                    }
                    Result.success(parsedData)
                } catch (e: Exception) {
                    // A parse failure keeps the raw body as the message and the parse exception as
                    // its cause.
                    Result.failure(Exception(responseText, e))
                }
            } else {
                // A non-success status yields a failure whose message is the raw response body.
                Result.failure(Exception(responseText))
            }
        } catch (e: Exception) {
            // Network exceptions thrown by the call, or a failure to build the URL, are returned
            // unchanged.
            Result.failure(e)
        }

    }

    /**
     * Sends only a User-Agent and no Authorization, so a missing or rejected token does not affect
     * the outcome. Any reply, whatever its status, counts as success; only a thrown exception
     * gives failure. createShipment uses it only to choose the wording of its 404 error.
     */
    private suspend fun testApiConnectivity(): Result<String> {
        return try {
            val url = getBaseUrl() + "/health"
            Log.d("FortressApiService", "API Connectivity Test: $url")

            // Only reachability matters; the response itself is not inspected
            HttpClient.get(url, mapOf("User-Agent" to "BelmelorAndroid/1.0"))
            Result.success("API is reachable")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchUserProfile(): Result<UserProfileRO> {
        // The response is kept outside the try so the catch block can still read its body after a
        // non-2xx status.
        var response: HttpClient.Response? = null
        return try {
            val url = getBaseUrl() + "/users/profile"
            Log.d("FortressApiService", "Fetch User Profile: $url")

            response = HttpClient.get(url, getAuthHeaders())

            // A non-2xx status is thrown with the body as its message, so it reaches the same
            // catch path as network and parse errors.
            if (response.statusCode in 200..299) {
                Result.success(HttpClient.json.decodeFromString<UserProfileRO>(response.bodyAsText()))
            } else {
                throw Exception(response.bodyAsText())
            }
        } catch (e: Exception) {

            // The response is null when the failure happened before any reply arrived, such as a
            // network error. The body then reads "No body", and the generic branch below is taken.
            val body = response?.bodyAsText() ?: "No body"

            // A plain substring test on the whole body; the JSON is parsed only after a match. The
            // expected shape is an object whose detail object holds message and owner_id.
            if (body.contains("ORG_NOT_VERIFIED")) {
                // Null when the body is not valid JSON, which makes both lookups below fall back.
                val jsonElement = kotlin.runCatching { Json.parseToJsonElement(body) }.getOrNull()

                // Falls back to the whole body when it is not JSON, when detail or message is
                // absent, or when detail is not a JSON object.
                val message = kotlin.runCatching {
                    jsonElement?.jsonObject?.get("detail")?.jsonObject?.get("message")?.jsonPrimitive?.content
                }.getOrNull() ?: body

                // Stays null when detail or owner_id is missing or is not a primitive, because
                // runCatching absorbs the cast exception.
                val ownerId = kotlin.runCatching {
                    jsonElement?.jsonObject?.get("detail")?.jsonObject?.get("owner_id")?.jsonPrimitive?.content
                }.getOrNull()
                // The profile id comes from the current bearer token and is null when no token is
                // set or the token is not a JWT, such as an API key.
                val profileId = bearerToken?.let { kotlin.runCatching { JWT(it).profileId }.getOrNull() }

                // current user owns the organization
                if (profileId == ownerId) {
                    // Taken when the token's profile id equals owner_id, for example both "u1".
                    // The owner gets a fixed prompt to verify by email, while any other caller
                    // gets the server's message in the branch below.
                    Result.failure<UserProfileRO>(OrgNotVerifiedException("Please check your email to verify the organization."))
                }
                else {
                    Result.failure(OrgNotVerifiedException(message))
                }

            }
            else {
                Log.d("FortressApiService", "Failed to fetch profile: $body")
                // The original exception is returned, so for a non-2xx status its message is the
                // response body.
                Result.failure(e)
            }
        }

    }

    override suspend fun fetchOrganization(organizationId: String): Result<OrganizationRO> {
        var response: HttpClient.Response? = null
        return try {
            val url = getBaseUrl() + "/organizations/" + organizationId
            Log.d("FortressApiService", "Fetch Organization: $url")

            // The status code is not checked here. An error reply is decoded like a success, and
            // when that decoding fails the catch logs the body and returns the decoding exception.
            response = HttpClient.get(url, getAuthHeaders())
            Result.success(HttpClient.json.decodeFromString<OrganizationRO>(response.bodyAsText()))
        } catch (e: Exception) {
            val body = response?.bodyAsText() ?: "No body"
            Log.d("FortressApiService", "Failed to fetch organization: $body")
            Result.failure(e)

        }
    }

    override suspend fun fetchShipments(
        sortBy: ShipmentsRepository.ShipmentSortByType,
        sortOrder: ShipmentsRepository.ShipmentSortOrder,
        updatedAfter: String?,
        updatedBefore: String?,
        titleSearch: String?
    ): Result<ShipmentWithSharingRO> {
        return try {
            // sort_by and sort_order are always sent, and each optional filter is added only when
            // it is non-null. The title search is URL-encoded so spaces or an ampersand in a
            // search term stay inside its own parameter.
            val queryParams = mutableListOf<String>()
            queryParams.add("sort_by=${sortBy.value}")
            queryParams.add("sort_order=${sortOrder.value}")
            
            updatedAfter?.let { queryParams.add("updated_after=$it") }
            updatedBefore?.let { queryParams.add("updated_before=$it") }
            titleSearch?.let { queryParams.add("title_search=${it.encodeURLParameter()}") }
            
            val queryString = queryParams.joinToString("&")
            val url = "${getBaseUrl()}/shipments?$queryString"
            
            Log.d("FortressApiService", "Fetch Shipments: $url")
            
            val client = HttpClient
            val headers = getAuthHeaders()
            // The status is not checked. An error body that does not decode as
            // ShipmentWithSharingRO becomes a failure through the catch.
            val response = client.get(url, headers)
            
            val jsonResponse = response.bodyAsText()
            
            // Parse response using kotlinx serialization
            val result = HttpClient.json.decodeFromString<ShipmentWithSharingRO>(jsonResponse)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipment(id: String): Result<ShipmentRO> {
        return try {
            val url = "${getBaseUrl()}/shipments/$id"
            Log.d("FortressApiService", "Fetch Shipment: $url")
            
            val client = HttpClient
            val headers = getAuthHeaders()
            // As in fetchShipments, success depends only on whether the body decodes as
            // ShipmentRO.
            val response = client.get(url, headers)
            
            val jsonResponse = response.bodyAsText()
            
            // Parse response
            val result = HttpClient.json.decodeFromString<ShipmentRO>(jsonResponse)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createShipment(body: CreateShipmentRequest): Result<ShipmentRO> {
        return try {
            val url = "${getBaseUrl()}/shipments"
            Log.d("FortressApiService", "Create Shipment: $url")
            
            val headers = getAuthHeaders()
            // Encoded with the request's own serializer instead of HttpClient.encodeBody.
            val bytes = HttpClient.json.encodeToString(CreateShipmentRequest.serializer(), body).encodeToByteArray()
            val response = HttpClient.request("POST", url, headers, bytes)
            
            if (response.isSuccessful) {
                // Handle successful response
                val responseBody = response.bodyAsText()
                
                // Parse response using kotlinx serialization
                val result = HttpClient.json.decodeFromString<ShipmentRO>(responseBody)
                
                // Validate required data
                if (result.id.isBlank() || result.title.isBlank()) {
                    // A 2xx reply with a blank id or title is still a failure, so a shipment with
                    // no id or title never reaches Result.success. This early return is not
                    // wrapped by the catch below.
                    return Result.failure(Exception("Invalid shipment response: missing required fields"))
                }
                
                Result.success(result)
            } else {
                // Handle error responses
                when (response.statusCode) {
                    // 401 and 403 only log here and then fall through to the message mapping
                    // below; only 404 returns early.
                    401, 403 -> {
                        // Authentication error
                        Log.w("FortressApiService", "Authentication error ${response.statusCode}")
                    }
                    // A 404 triggers a second, unauthenticated request to /health, whose outcome
                    // only decides which of two messages is returned.
                    404 -> {
                        // Test basic API connectivity to provide more specific error message
                        val connectivityTest = testApiConnectivity()
                        val errorMessage = if (connectivityTest.isSuccess) {
                            "Shipment endpoint not found (404). The API is reachable but the /shipments endpoint may not exist."
                        } else {
                            "API server unreachable. Please check your internet connection."
                        }
                        return Result.failure(Exception(errorMessage))
                    }
                }
                
                // Maps the status to a user message. 401 asks the user to sign in again, 403
                // points to the organization's shipment limit, and 500 reports a server error; any
                // other status, for example 409, becomes "API Error: 409".
                val errorMessage = when (response.statusCode) {
                    401 -> "Authentication required. Please sign in again."
                    403 -> "Access forbidden. You may have reached the limit of shipments permitted for your organization."
                    500 -> "Server error. Please try again later."
                    else -> "API Error: ${response.statusCode}"
                }
                
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // Exceptions are wrapped with a prefix and keep the original as their cause; the early
            // returns inside the try are not wrapped.
            Result.failure(Exception("Failed to create shipment: ${e.message}", e))
        }
    }

    // Each call returns a Result instead of throwing. Non-success statuses and any exception raised
    // during the call become Result.failure.
    // ==================== Shipment Scans ====================

    override suspend fun createShipmentScan(request: CreateShipmentScanRequest): Result<ShipmentScanRO> {
        return try {
            val url = "${getBaseUrl()}/shipment_scans"
            Log.d("FortressApiService", "Create Shipment Scan: $url")
            val body = HttpClient.json.encodeToString(CreateShipmentScanRequest.serializer(), request)
                .encodeToByteArray()
            // Posts the explicitly serialized request as raw bytes with the JSON headers from
            // getAuthHeaders.
            val response = HttpClient.request("POST", url, getAuthHeaders(), body)
            if (response.isSuccessful) {
                val jsonStr = response.bodyAsText()
                val shipmentScan = HttpClient.json.decodeFromString(ShipmentScanRO.serializer(), jsonStr)
                // Validate required fields
                if (shipmentScan.id.isBlank() || shipmentScan.shipment_id.isBlank()) {
                    Result.failure(Exception("Invalid shipment scan response: missing required fields"))
                } else {
                    Result.success(shipmentScan)
                }
            } else {
                Log.e(
                    "FortressApiService",
                    "Create Shipment Scan Error: ${response.statusCode} - ${response.bodyAsText()}"
                )
                // Both the log line and the failure message include the status and the body, so
                // bodyAsText is read for each.
                Result.failure(Exception("API Error: ${response.statusCode} - ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Failed to create shipment scan: ${e.message}", e))
        }
    }

    // ==================== Shipments ====================

    /**
     * Shared HTTP PATCH executor for shipments endpoint
     */
    override suspend fun patchShipment(
        shipmentId: String,
        request: UpdateShipmentRequest,
        operationName: String
    ): Result<ShipmentRO> {
        // Shared by updateShipmentBarcodes, renameShipment and archiveShipment, each passing its
        // own UpdateShipmentRequest subtype. operationName only labels the log lines and the
        // failure message, for example "Rename Shipment failed: 404".
        return try {
            val url = "${getBaseUrl()}/shipments/$shipmentId"
            Log.d("FortressApiService", "$operationName: $url")
            val body = HttpClient.json.encodeToString(UpdateShipmentRequest.serializer(), request)
                .encodeToByteArray()
            val response = HttpClient.request("PATCH", url, getAuthHeaders(), body)

            if (response.isSuccessful) {
                Result.success(HttpClient.json.decodeFromString(ShipmentRO.serializer(), response.bodyAsText()))
            } else {
                Log.e("FortressApiService", "$operationName failed: ${response.statusCode} - ${response.bodyAsText()}")
                // The failure message carries only the status; the body goes to the error log
                // alone.
                Result.failure(Exception("$operationName failed: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ======================== Shipment Specific Methods ===========================
    override suspend fun updateShipmentBarcodes(
        shipmentId: String,
        updatedById: String,
        barcodesDto: Map<String, List<BarcodeItemRO>>
    ): Result<ShipmentRO> {
        // Wraps the barcode map, keyed by string, in the request type and sends it through the
        // shared PATCH path.
        val request = UpdateShipmentBarcodesRequest(
            updatedById = updatedById,
            barcodesDto = barcodesDto
        )
        return patchShipment(shipmentId, request, "Update Shipment Barcodes")
    }

    override suspend fun updateShipmentScan(
        scanId: String,
        body: UpdateShipmentScanBaseRequest
    ): Result<ShipmentScanRO> {
        // Also used by archiveShipmentScan. A non-success status is thrown and caught below, so it
        // surfaces as a failure whose message holds the status code.
        return try {
            val url = "${getBaseUrl()}/shipment_scans/$scanId"

            Log.d("FortressApiService", "Update Shipment Scan Dimensions: $url")
            val requestBodyJson = HttpClient.json.encodeToString(UpdateShipmentScanBaseRequest.serializer(), body)

            val response = HttpClient.request(
                method = "PATCH",
                url = url,
                headers = getAuthHeaders(),
                bodyBytes = requestBodyJson.encodeToByteArray()
            )
            if (!response.isSuccessful) throw Exception("Shipment scan update failed: ${response.statusCode}")

            val dto = HttpClient.json.decodeFromString(ShipmentScanRO.serializer(), response.bodyAsText())
            Result.success(dto)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun uploadShipmentEntry(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType,
        status: ShipmentEntryStatus?,
        createdById: String,
    ): Result<Pair<StorageRO, ShipmentEntryRO>> {
        return try {
            // The two steps run in a fixed order: the file is stored first because the entry
            // created next records the returned storage key as its storage_path. A failure at
            // either step stops the flow and is returned as it is.
            val uploadResult = uploadShipmentEntryFile(organizationId, shipmentScanId, fileName, data, type)
            if (uploadResult.isFailure) {
                return Result.failure(uploadResult.exceptionOrNull() ?: Exception("Storage upload failed"))
            }
            // The !! cannot fire, because a Result that is not a failure holds a non-null
            // StorageRO.
            val storageRO = uploadResult.getOrNull()!!

            // fileName doubles as the entry title. The status is passed as its wire value or as
            // null, and null fields are dropped from the body.
            val entryResult = createShipmentEntry(
                shipmentId,
                shipmentScanId,
                type,
                fileName,
                status?.value,
                storageRO.key,
                createdById = createdById,
            )
            if (entryResult.isFailure) {
                return Result.failure(entryResult.exceptionOrNull() ?: Exception("Entry creation failed"))
            }
            val shipmentEntryRO = entryResult.getOrNull()!!
            Result.success(Pair(storageRO, shipmentEntryRO))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun uploadShipmentEntryFile(
        organizationId: String,
        shipmentScanId: String,
        fileName: String,
        data: ByteArray,
        type: ShipmentEntryType,
    ): Result<StorageRO> {
        return try {
            // PLY point clouds go to the pointclouds storage route as raw binary; every other
            // entry type is sent to images labeled image/jpeg.
            val endpoint = if (type == ShipmentEntryType.PLY) "pointclouds" else "images"
            val contentType =
                if (type == ShipmentEntryType.PLY) "application/octet-stream" else "image/jpeg"
            // organization_id and shipment_scan_id travel in the query string, and the file goes
            // as a multipart part with fileName as its file name.
            val url =
                "${getBaseUrl()}/storage/$endpoint?organization_id=$organizationId&shipment_scan_id=$shipmentScanId"
            Log.d(
                "FortressApiService",
                "Upload Shipment Entry File: $url (type: $type, fileName: $fileName)"
            )
            val response = HttpClient.postMultipart(
                url,
                getAuthHeaders(),
                fileName,
                data,
                contentType,
            )
            if (response.isSuccessful) {
                val json = response.bodyAsText()
                Result.success(HttpClient.json.decodeFromString<StorageRO>(json))
            } else Result.failure(Exception("Storage upload failed: ${response.statusCode}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun createShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        type: ShipmentEntryType,
        title: String,
        status: String?,
        storagePath: String?,
        storageId: String? = null,
        processedAt: String? = null,
        createdById: String,
    ): Result<ShipmentEntryRO> {
        // The type is sent as the enum name in lower case, so ShipmentEntryType.PLY becomes "ply"
        // and JPG becomes "jpg".
        return try {
            // Fields without a value are left out of the request body
            val body =
                mapOf(
                    "shipment_id" to shipmentId,
                    "shipment_scan_id" to shipmentScanId,
                    "type" to type.name.lowercase(),
                    "title" to title,
                    "status" to status,
                    "storage_path" to storagePath,
                    "storage_id" to storageId,
                    "processed_at" to processedAt,
                    "created_by_id" to createdById,
                ).filterValues { it != null }
            val url = "${getBaseUrl()}/shipment_entries"
            Log.d("FortressApiService", "Create Shipment Entry: $url")

            val response =
                HttpClient.request(
                    "POST",
                    url,
                    getAuthHeaders(),
                    HttpClient.json.encodeToString(body).encodeToByteArray(),
                )
            if (response.isSuccessful) {
                val json = response.bodyAsText()
                Result.success(HttpClient.json.decodeFromString<ShipmentEntryRO>(json))
            } else Result.failure(Exception("Entry creation failed: ${response.statusCode}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Shipment Queries ──────────────────────────────────────────────────────────

    override suspend fun fetchShipmentScans(shipmentId: String): Result<List<ShipmentScanRO>> {
        return try {
            // One GET per shipment; the bulk overload below covers many shipments in one request.
            val url = "${getBaseUrl()}/shipment_scans?shipment_id=$shipmentId"
            Log.d("FortressApiService", "Fetch Shipment Scans: $url")
            val response = HttpClient.get(url, headers = getAuthHeaders())
            Result.success(HttpClient.json.decodeFromString<List<ShipmentScanRO>>(response.bodyAsText()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Bulk fetch — sends all shipment_ids in a single URL query param.
    // Caller chunks the list; this method assumes a single safe-sized batch.
    override suspend fun fetchShipmentScans(shipmentIds: List<String>, chunkSize: Int): Result<Map<String, List<ShipmentScanRO>>> {
        return try {
            // Empty input returns an empty map without making a request.
            if (shipmentIds.isEmpty()) return Result.success(emptyMap())
            // chunkSize can only lower the cap of 300 and never raise it. For example, chunkSize
            // 500 with 350 ids gives a cap of 300; require then throws IllegalArgumentException,
            // which the catch turns into a failure.
            val safeChunkSize = minOf(chunkSize, 300)
            require(shipmentIds.size <= safeChunkSize) {
                "fetchShipmentScans called with ${shipmentIds.size} shipment ids, exceeding the max chunk size of $safeChunkSize. Callers must chunk the list themselves."
            }
            // Uses the repeated-key form: ids ["a", "b"] become shipment_ids=a&shipment_ids=b.
            val idsParam = shipmentIds.joinToString("&") { "shipment_ids=$it" }
            val url = "${getBaseUrl()}/shipment_scans/bulk?$idsParam"
            // Logs the id count instead of the full query string.
            Log.d("FortressApiService", "Fetch Shipment Scans Bulk: ${getBaseUrl()}/shipment_scans/bulk?(${shipmentIds.size} ids)")
            val response = HttpClient.get(url, headers = getAuthHeaders())
            // The reply is a JSON object keyed by shipment id, with a list of scans as each value.
            val scans: Map<String, List<ShipmentScanRO>> = HttpClient.json.decodeFromString(response.bodyAsText())
            
            Result.success(scans)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Shipment Entries ──────────────────────────────────────────────────────────

    override suspend fun fetchShipmentEntries(shipmentScanId: String): Result<List<ShipmentEntryRO>> {
        return try {
            val url = "${getBaseUrl()}/shipment_entries?shipment_scan_id=$shipmentScanId"
            Log.d("FortressApiService", "Fetch Shipment Entries: $url")
            val response = HttpClient.get(url, headers = getAuthHeaders())
            Result.success(HttpClient.json.decodeFromString<List<ShipmentEntryRO>>(response.bodyAsText()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createPickTicketShipmentEntry(
        shipmentId: String,
        shipmentScanId: String,
        jobId: String,
        fileName: String,
        createdById: String
    ): Result<ShipmentEntryRO> {
        val storagePath = "pick-ticket-images/${jobId}_$fileName"
        return createShipmentEntry(shipmentId, shipmentScanId, ShipmentEntryType.JPG, fileName, null, storagePath, null, null, createdById)
    }

    override suspend fun fetchMostRecentShipmentSnapshots(shipmentIds: List<String>): Result<Map<String, List<ShipmentEntryRO>>> {
        return try {
            if (shipmentIds.isEmpty()) return Result.success(emptyMap())
            // Ids are split into batches of at most 200; 450 ids, for example, give batches of
            // 200, 200 and 50. Each batch is passed, together with this service, to
            // fetchMostRecentShipmentSnapshotsChunk.
            val safeBatchSize = 200
            // Fetch each batch of ids concurrently, one map per batch
            val chunks = coroutineScope {
                // If any batch throws inside coroutineScope, the other batches are cancelled and
                // the exception is rethrown from coroutineScope, so one failed batch makes the
                // whole call a failure through the catch.
                shipmentIds.chunked(safeBatchSize).map { ids ->
                    async { fetchMostRecentShipmentSnapshotsChunk(this@FortressApiServiceImpl, ids) }
                }.awaitAll()
            }

            val combinedEntries = mutableMapOf<String, List<ShipmentEntryRO>>()
            // awaitAll keeps the batch order, and putAll lets a later batch overwrite a key that
            // an earlier batch already set.
            for (chunk in chunks) {
                combinedEntries.putAll(chunk)
            }
            
            Result.success(combinedEntries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchMostRecentShipmentEntries(
        shipmentIds: List<String>,
        entryType: String,
    ): Result<Map<String, ShipmentEntryRO>> {
        return try {
            // Empty input returns an empty map without making a request.
            if (shipmentIds.isEmpty()) return Result.success(emptyMap())

            // Upper bound of shipment ids sent in a single request
            val maxShipmentIds = 200

            val separateMaps =
                coroutineScope {
                    // Same batching and cancellation as fetchMostRecentShipmentSnapshots; each
                    // batch also receives entryType.
                    shipmentIds
                        .chunked(maxShipmentIds)
                        .map { chunk: List<String> ->
                            async { fetchMostRecentShipmentEntriesChunk(this@FortressApiServiceImpl, chunk, entryType) }
                        }.awaitAll()
                }

            // LinkedHashMap keeps insertion order: batch order first, then the order within each
            // batch map.
            val combinedEntries = LinkedHashMap<String, ShipmentEntryRO>()
            separateMaps.forEach { chunkMap -> combinedEntries.putAll(chunkMap) }
            Result.success(combinedEntries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun downloadUrl(url: String): Result<ByteArray> {
        try {
            // The query string of a presigned url carries its signature, so it is not logged
            Log.d(TAG, "Download Presigned Url: ${url.substringBefore('?')}")

            val client = HttpClient
            // Sends no headers at all, so the url itself must carry whatever access it needs. The
            // raw body bytes are returned without any decoding.
            val response = client.get(url)
            if (!response.isSuccessful) {
                return Result.failure(Exception("Image download by url failed: ${response.statusCode}"))
            }

            return Result.success(response.body)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    override suspend fun downloadImageFile(storageKey: String): Result<ByteArray> {
        try {
            // storageKey is appended as a path segment, so the key "abc.jpg" gives
            // /storage/images/abc.jpg.
            val url = "${getBaseUrl()}/storage/images/$storageKey"
            Log.d(TAG, "Download Image File: $url")

            val client = HttpClient

            val response = client.get(url, getAuthHeaders())
            if (!response.isSuccessful) {
                return Result.failure(Exception("Image download failed: ${response.statusCode}"))
            }

            return Result.success(response.body)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    override suspend fun downloadPLYFile(
        storageKey: String,
        onProgress: (suspend (downloadedBytes: Long, totalBytes: Long) -> Unit)?,
    ): Result<ByteArray> =
        try {
            val url = "${getBaseUrl()}/storage/pointclouds/$storageKey"
            Log.d(TAG, "Download PLY File: $url")

            val client = HttpClient
            // downloadBinary reports a total that may be null. The adapter turns an unknown total
            // into -1 before calling onProgress, and no callback is passed when onProgress is
            // null.
            val response = client.downloadBinary(url, getAuthHeaders(), onProgress?.let { { read, total -> it(read, total ?: -1L) } })
            if (!response.isSuccessful) {
                Result.failure(Exception("PLY download failed: ${response.statusCode}"))
            } else {
                Result.success(response.body)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    override suspend fun uploadShipmentScanZip(
        organizationId: String,
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray,
    ): Result<SnapshotsRO> {
        try {
            // All three ids travel in the query string, and the zip is posted as a multipart file
            // named snapshots.zip.
            val url = "${getBaseUrl()}/storage/zips?organization_id=$organizationId&shipment_id=$shipmentId&shipment_scan_id=$shipmentScanId"
            Log.d(TAG, "Upload Shipment Scan Zip: $url")

            val client = HttpClient
            val response =
                client.postMultipart(
                    url = url,
                    headers = getAuthHeaders(),
                    fileName = "snapshots.zip",
                    fileData = data,
                    mimeType = "application/zip",
                )
            if (!response.isSuccessful) {
                return Result.failure(Exception("Snapshot zip upload failed: ${response.statusCode}"))
            }

            val json = response.bodyAsText()
            // Decoded as SnapshotsRO, the same response model that queueProcessingJob returns.
            val result = HttpClient.json.decodeFromString(SnapshotsRO.serializer(), json)
            return Result.success(result)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    override suspend fun queueProcessingJob(
        shipmentId: String,
        shipmentScanId: String,
        data: ByteArray
    ): Result<SnapshotsRO> {
        return try {
            // Same multipart upload shape as uploadShipmentScanZip but a different route, and this
            // URL carries no organization_id.
            val url = buildString {
                append(getBaseUrl())
                append("/storage/queue-cloud-processing")
                append("?shipment_id=$shipmentId")
                append("&shipment_scan_id=$shipmentScanId")
            }

            Log.d(TAG, "Queue Processing Job: $url")
            val response = HttpClient.postMultipart(
                url = url,
                headers = getAuthHeaders(),
                fileName = "snapshots.zip",
                fileData = data,
                mimeType = "application/zip"
            )

            // Logged once the upload returns, whatever its status.
            Log.d(TAG, "Queue Processing Job Uploaded | byte size: ${data.size}")
            if (response.isSuccessful) {
                val apiResult = HttpClient.json.decodeFromString<SnapshotsRO>(response.bodyAsText())
                Result.success(apiResult)
            } else {
                // Unlike most failures here, the message includes the response body as well as the
                // status.
                Result.failure(Exception("Queue processing job failed: ${response.statusCode}, ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipmentSharedRecords(): Result<List<ShipmentSharingRO>> {
        return try {
            // No user id is sent, so the request relies on the bearer token alone; the status is
            // not checked before decoding.
            val url = "${getBaseUrl()}/sharing/sharing_links_created"
            Log.d(TAG, "Fetch Shipment Shared Records: $url")
            val response = HttpClient.get(url, getAuthHeaders())
            Result.success(
                HttpClient.json.decodeFromString<List<ShipmentSharingRO>>(response.bodyAsText())
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchShipmentSharedWithMeRecords(): Result<List<ShipmentSharingRO>> {
        return try {
            // Same shape as fetchShipmentSharedRecords but against /sharing/self.
            val url = "${getBaseUrl()}/sharing/self"
            Log.d(TAG, "Fetch Shipment Shared With Me Records: $url")
            val response = HttpClient.get(url, getAuthHeaders())
            Result.success(
                HttpClient.json.decodeFromString<List<ShipmentSharingRO>>(response.bodyAsText())
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createShipmentSharingRecord(
        userId: String,
        shipmentId: String,
        recipientEmail: String,
        expiration: String?
    ): Result<ShipmentSharingRO> {
        return try {
            // Every value goes in the query string. recipientEmail and expiration are URL-encoded,
            // and a null expiration is replaced by NEVER_EXPIRES_ON.
            val queryParams = buildString {
                append("shipment_id=$shipmentId")
                append("&recipient_email=${recipientEmail.encodeURLParameter()}")
                append("&user_id=${userId}")
                append("&expiration=${(expiration ?: NEVER_EXPIRES_ON).encodeURLParameter()}")
            }

            val url = "${getBaseUrl()}/sharing/share_link_with_email?$queryParams"
            Log.d(TAG, "Create Shipment Sharing Record: $url")
            // The body is only an encoded empty string; everything the request needs is already in
            // the query.
            val response = HttpClient.request(
                method = "POST",
                url = url,
                headers = getAuthHeaders(),
                bodyBytes = HttpClient.json.encodeToString("").encodeToByteArray()
            )
            if (response.isSuccessful) {
                val apiResult = HttpClient.json.decodeFromString<ShipmentSharingRO>(response.bodyAsText())
                Result.success(apiResult)
            } else {
                Result.failure(Exception("Failed to create sharing record: ${response.statusCode}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchOrganizationMembers(
        profileId: String,
        organizationId: String
    ): Result<List<UserProfileRO>> {
        return try {
            // Both ids are placed in the query string of a GET.
            val url = "${getBaseUrl()}/organizations/members?requesting_user_id=$profileId&org_id=$organizationId"
            Log.d(TAG, "Fetch Organization Members: $url")

            val response = HttpClient.get(url, getAuthHeaders())
            val jsonStr = response.bodyAsText()
            // Uses an explicit ListSerializer; the result matches the reified decode used in the
            // other list fetches.
            val members = HttpClient.json.decodeFromString(ListSerializer(UserProfileRO.serializer()), jsonStr)

            Result.success(members)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun renameShipment(
        shipmentId: String,
        updatedById: String,
        newTitle: String
    ): Result<ShipmentRO> {
        // The arguments are passed positionally, so updatedById and newTitle bind to the first two
        // constructor parameters in that order.
        val body = UpdateShipmentTitleRequest(
            updatedById,
            newTitle
        )
        return patchShipment(shipmentId, body, "Rename Shipment")
    }

    override suspend fun archiveShipment(
        shipmentId: String,
        updatedById: String,
        archived: Boolean
    ): Result<ShipmentRO> {
        // archived=true stamps the current instant, converted to text by Instant.toString; false
        // sends null as archivedAt.
        val archivedAt = if (archived) {
            @OptIn(kotlin.time.ExperimentalTime::class)
            Clock.System.now().toString()
        } else null

        val body = ArchiveShipmentRequest(
            updatedById,
            archivedAt
        )
        // archived is part of the operation name, so a failure reads "Archive Shipment
        // (archived=true) failed: 404".
        return patchShipment(shipmentId, body, "Archive Shipment (archived=$archived)")
    }

    override suspend fun archiveShipmentScan(
        shipmentScanId: String,
        updatedById: String,
        archived: Boolean
    ): Result<ShipmentScanRO> {
        // Same timestamp rule as archiveShipment: the current instant when archiving and null
        // otherwise.
        val archivedAt = if (archived) {
            @OptIn(kotlin.time.ExperimentalTime::class)
            Clock.System.now().toString()
        } else null

        // Typed as the base request so it can go through updateShipmentScan, which sends a PATCH
        // to /shipment_scans/{id}.
        val body: UpdateShipmentScanBaseRequest = ArchiveShipmentScanRequest(
            updatedById,
            archivedAt
        )
        return updateShipmentScan(shipmentScanId, body)
    }

    override suspend fun fetchApiVersions(): Result<ApiVersioning> {
        return try {
            val url = "${getBaseUrl()}/version"
            Log.d(TAG, "Fetch API Versions: $url")

            val response = HttpClient.get(url, getAuthHeaders())

            val jsonString = response.bodyAsText()
            // parse returns null when the text cannot be read as version data, and that null
            // becomes a failure. The status code is not checked first.
            val apiVersionsRO = ApiVersioningRO.parse(jsonString)

            if (apiVersionsRO != null) {
                Log.d(TAG, "API Versions Parsed: ${apiVersionsRO.versions.size} services found.")
                // The raw RO is converted to ApiVersioning before it is returned.
                Result.success(apiVersionsRO.toApiVersioning())
            } else {
                Log.e(TAG, "Failed to parse API versions JSON string: $jsonString")
                Result.failure(Exception("Failed to parse API versions response."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // MARK: - LLM / Document Processing

    override suspend fun uploadDocument(
        scanId: String,
        imageData: ByteArray
    ): Result<DocumentUploadRO> {
        return try {
            val url = "${getBaseUrl()}/llm/pick-ticket/upload"
            Log.d(TAG, "Upload Document For Processing: $url")

            // A multipart upload of one JPEG named pick_ticket.jpg together with a scan_id form
            // field.
            val response = HttpClient.postMultipart(
                url,
                getAuthHeaders(),
                "pick_ticket.jpg",
                imageData,
                "image/jpeg",
                mapOf("scan_id" to scanId)
            )

            if (response.isSuccessful) {
                val uploadResponse = HttpClient.json.decodeFromString<DocumentUploadRO>(
                    response.bodyAsText()
                )
                // The reply carries a jobId, which is logged here.
                Log.d(TAG, "Document processing started successfully: ${uploadResponse.jobId}")
                Result.success(uploadResponse)
            } else {
                Log.e(TAG, "Document processing failed: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("Failed to start document processing: ${response.statusCode}. Error: ${response.bodyAsText()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Document upload exception", e)
            Result.failure(e)
        }
    }

    /**
     * Get job status
     * GET /jobs/:jobId
     */
    override suspend fun getJobStatus(jobId: String): Result<JobStatusRO> {
        return try {
            val url = "${getBaseUrl()}/jobs/$jobId"
            Log.d(TAG, "Get Job Status: $url")

            val response = HttpClient.get(
                url = url,
                headers = getAuthHeaders()
            )

            // On success the status and progress percentage are logged; a non-success status
            // yields a failure that carries only the code.
            if (response.isSuccessful) {
                val responseBody = response.bodyAsText()
                val jobStatus = HttpClient.json.decodeFromString<JobStatusRO>(responseBody)
                Log.d(TAG, "Job status retrieved: ${jobStatus.status} (${jobStatus.progressPercent}%)")
                Result.success(jobStatus)
            } else {
                Log.e(TAG, "Get job status failed: ${response.statusCode}")
                Result.failure(Exception("Failed to get job status: ${response.statusCode}"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Get job status exception", e)
            Result.failure(e)
        }
    }

    /**
     * Create document
     * POST /documents
     */
    override suspend fun createDocument(documentInput: DocumentInput): Result<Document> {
        return try {
            val url = "${getBaseUrl()}/documents"
            Log.d(TAG, "Create Document: $url")

            val requestBody = HttpClient.json.encodeToString(DocumentInputRequest.serializer(), documentInput.toDocumentInputRequest()).toByteArray()

            val response = HttpClient.request(
                method = "POST",
                url = url,
                headers = getAuthHeaders(),
                bodyBytes = requestBody
            )

            if (response.isSuccessful) {
                val responseBody = response.bodyAsText()
                val documentResponse = HttpClient.json.decodeFromString<DocumentRO>(responseBody)
                Log.d(TAG, "Document created successfully: ${documentResponse.id}")
                Result.success(documentResponse.toDocument())
            } else {
                Log.e(TAG, "Document creation failed: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("Failed to create document: ${response.statusCode}"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Document creation exception", e)
            Result.failure(e)
        }
    }

    /**
     * Update document
     * PATCH /documents/:documentId
     */
    override suspend fun updateDocument(
        documentId: String,
        data: Map<String, Any?>
    ): Result<Document> {
        return try {
            val url = "${getBaseUrl()}/documents/$documentId"
            Log.d(TAG, "Update Document: $url")

            // data is converted with toJsonObject and wrapped under a single key, so the body is
            // an object whose only field is data.
            val requestBody =
                HttpClient.json.encodeToString(
                    MapSerializer(String.serializer(), JsonObject.serializer()),
                    mapOf("data" to data.toJsonObject())
                ).toByteArray()

            val response = HttpClient.request(
                method = "PATCH",
                url = url,
                headers = getAuthHeaders(),
                bodyBytes = requestBody
            )

            if (response.isSuccessful) {
                val responseBody = response.bodyAsText()
                // Unlike createDocument, the reply is decoded straight into Document, with no
                // DocumentRO step.
                val documentResponse = HttpClient.json.decodeFromString<Document>(responseBody)
                Log.d(TAG, "Document updated successfully: ${documentResponse.id}")
                Result.success(documentResponse)
            } else {
                Log.e(TAG, "Document update failed: ${response.statusCode} - ${response.bodyAsText()}")
                Result.failure(Exception("Failed to update document: ${response.statusCode}"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Document update exception", e)
            Result.failure(e)
        }
    }

    override suspend fun fetchScanLimits(): Result<OrganizationScanLimitsRO> {
        return try {
            val endpoint = "/account/scan_limit"
            // Goes through the generic get, so processRequest already turns error statuses and
            // exceptions into a failure whose message is the response body, or the exception
            // itself.
            this.get(endpoint, OrganizationScanLimitsRO::class)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch scan limit", e)
            Result.failure(e)
        }
    }
}
