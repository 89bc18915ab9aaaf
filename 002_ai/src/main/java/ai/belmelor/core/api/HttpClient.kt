/*
 * Wraps one shared Ktor client in JSON requests, streamed downloads and multipart uploads, and
 * returns each result as a status code plus the raw body bytes in Response. The typed post, patch
 * and delete calls serialize their body with the shared json config and then hand the bytes to
 * request. downloadBinary streams the body through readBodyWithProgress so callers get progress
 * updates. request, downloadBinary and postMultipart each retry when an exception is thrown, wait
 * between attempts, and rethrow the last exception once all attempts fail.
 */
package ai.belmelor.core.api

import ai.belmelor.core.common.Log
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlin.reflect.KClass
import kotlinx.coroutines.delay
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

internal object HttpClient {

    /**
     * Every call goes through this one client, so its 10 s connect and 20 s request limits apply
     * unless a call sets its own timeout block, as downloadBinary and postMultipart do.
     */
    private val ktorClient = io.ktor.client.HttpClient(createPlatformHttpClientEngine()) {
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 20_000
        }
    }

    @PublishedApi
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }

    @OptIn(InternalSerializationApi::class)
    fun <T : Any> decodeFromStringWithClass(string: String, kClass: KClass<T>): T {
        // The serializer is looked up at runtime from the class, so kClass must be a @Serializable
        // class or the lookup throws.
        val serializer = kClass.serializer()
        return json.decodeFromString(serializer, string)
    }

    @OptIn(InternalSerializationApi::class)
    internal fun encodeBody(body: Any): ByteArray {
        // The serializer comes from the runtime class of body, so a subtype is encoded with its
        // own fields. The cast is needed because serializer() returns a serializer typed to an
        // unknown subtype of Any.
        @Suppress("UNCHECKED_CAST")
        val serializer = body::class.serializer() as SerializationStrategy<Any>
        return json.encodeToString(serializer, body).encodeToByteArray()
    }

    /**
     * equals and hashCode are overridden because the generated data-class versions would compare
     * the ByteArray by reference, not by content.
     */
    data class Response(
        val statusCode: Int,
        val body: ByteArray
    ) {
        /**
         * Only 2xx counts as success. request still returns normally for a 404 or 500, so callers
         * must check this flag.
         */
        val isSuccessful get() = statusCode in 200..299
        fun bodyAsText() = body.decodeToString()
        inline fun <reified T> body(): T = json.decodeFromString(bodyAsText())

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Response
            if (statusCode != other.statusCode) return false
            return body.contentEquals(other.body)
        }

        override fun hashCode(): Int {
            var result = statusCode
            result = 31 * result + body.contentHashCode()
            return result
        }
    }

    /**
     * Retries happen only when an exception is thrown, not on error status codes. With the
     * defaults there are up to 3 attempts and 2 waits of 1 s each. With retries = 0 no attempt is
     * made and the generic exception is thrown.
     */
    @PublishedApi
    internal suspend fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        bodyBytes: ByteArray? = null,
        contentType: String? = "application/json",
        retries: Int = 3,
        retryDelayMs: Long = 1_000L
    ): Response {
        var lastException: Exception? = null
        repeat(retries) { attempt ->
            try {
                val response = ktorClient.request(url) {
                    this.method = HttpMethod(method)

                    // headers — skip anything contentType param handles
                    headers.forEach { (k, v) ->
                        if (!k.equals(HttpHeaders.ContentType, ignoreCase = true)) header(k, v)
                    }

                    // Content-Type comes only from this parameter. Because get passes no value,
                    // even a GET sends application/json, and null omits the header.
                    contentType?.let { this.contentType(ContentType.parse(it)) }

                    bodyBytes?.let { setBody(it) }
                }

                // This return leaves request from inside the inline repeat lambda, which ends
                // retrying on the first response whatever its status.
                return Response(
                    statusCode = response.status.value,
                    body = response.readBytes()
                )
            } catch (e: Exception) {
                lastException = e
                // There is no wait after the final attempt, so the throw below follows at once.
                if (attempt < retries - 1) delay(retryDelayMs)
            }
        }
        throw lastException ?: Exception("Request failed after $retries attempts")
    }

    @Suppress("CyclomaticComplexMethod")
    internal suspend fun readBodyWithProgress(
        channel: ByteReadChannel,
        contentLength: Long?,
        onProgress: (suspend (Long, Long?) -> Unit)? = null
    ): ByteArray {
        // The callback first reports 0 bytes, letting a caller show the total before any data
        // arrives.
        onProgress?.invoke(0L, contentLength)

        // A negative declared length is treated the same as no length.
        val expectedLength = contentLength?.takeIf { it >= 0 }

        // read chunk by chunk (up to the declared length, if any), then merge them
        val chunks = mutableListOf<ByteArray>()
        var totalBytes = 0L
        val buffer = ByteArray(64 * 1024)
        // With a known length the loop stops once that many bytes are read, so bytes past the
        // declared Content-Length are never read.
        while (!channel.isClosedForRead && (expectedLength == null || totalBytes < expectedLength)) {
            val maxRead = if (expectedLength == null) {
                buffer.size
            } else {
                // For example, with expectedLength 100_000 after one 65_536-byte read, maxRead is
                // min(65_536, 34_464) = 34_464.
                minOf(buffer.size.toLong(), expectedLength - totalBytes).toInt()
            }
            val read = channel.readAvailable(buffer, 0, maxRead)
            if (read == -1) break
            // When nothing is available and the length is unknown, reading ends. With a known
            // length the loop keeps polling until the channel closes or the total is reached.
            if (read == 0) {
                if (expectedLength == null) break
                continue
            }
            // The merged result is a single ByteArray indexed by Int, so a body past Int.MAX_VALUE
            // bytes is rejected.
            if (totalBytes + read > Int.MAX_VALUE) {
                throw IllegalStateException("Response body too large")
            }
            // The buffer is reused for every read, so each chunk must be copied out.
            chunks.add(buffer.copyOf(read))
            totalBytes += read
            onProgress?.invoke(totalBytes, contentLength)
        }
        // The result is allocated once at the exact total size, and the chunks are copied in order
        // at running offsets.
        return ByteArray(totalBytes.toInt())
            .also { output ->
                var offset = 0
                chunks.forEach { chunk -> chunk.copyInto(output, offset); offset += chunk.size }
            }
    }

    suspend fun downloadBinary(
        url: String,
        headers: Map<String, String> = emptyMap(),
        onProgress: (suspend (bytesRead: Long, totalBytes: Long?) -> Unit)? = null
    ): Response {
        var lastException: Exception? = null
        // Each retry streams the body again from scratch, so onProgress restarts at 0 on every
        // attempt.
        repeat(3) { attempt ->
            try {
                var response: Response? = null
                // Inside execute the response stays open while the body streams. The Response is
                // built in the block and returned after it completes.
                ktorClient.prepareGet(url) {
                    headers.forEach { (k, v) ->
                        if (!k.equals(HttpHeaders.ContentType, ignoreCase = true)) header(k, v)
                    }
                    // Downloads lift the 20 second client-wide request timeout for the streamed body.
                    timeout {
                        // Long.MAX_VALUE removes the overall request limit for this call, while
                        // the client's 10 s connect limit still applies.
                        requestTimeoutMillis = Long.MAX_VALUE
                    }
                }.execute { httpResponse ->
                    val body = readBodyWithProgress(
                        channel = httpResponse.bodyAsChannel(),
                        contentLength = httpResponse.contentLength(),
                        onProgress = onProgress
                    )
                    response = Response(
                        statusCode = httpResponse.status.value,
                        body = body
                    )
                }
                return response!!
            } catch (e: Exception) {
                lastException = e
                if (attempt < 2) delay(1000)
            }
        }
        throw lastException ?: Exception("Download failed after 3 attempts")
    }

    // --- Raw

    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap()
    ) = request("GET", url, headers)

    suspend inline fun <reified T> post(
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: T
    ): Response {
        // Here encodeToString uses the serializer of the static type T, unlike encodeBody, which
        // uses the runtime class.
        val bodyBytes = json.encodeToString(body).encodeToByteArray()
        return request("POST", url, headers, bodyBytes)
    }

    suspend inline fun <reified T> patch(
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: T
    ): Response {
        val bodyBytes = json.encodeToString(body).encodeToByteArray()
        return request("PATCH", url, headers, bodyBytes)
    }

    /**
     * This delete always sends a JSON body, so callers must supply one.
     */
    suspend inline fun <reified T> delete(
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: T
    ): Response {
        val bodyBytes = json.encodeToString(body).encodeToByteArray()
        return request("DELETE", url, headers, bodyBytes)
    }

    suspend fun postMultipart(
        url: String,
        headers: Map<String, String> = emptyMap(),
        fileName: String,
        fileData: ByteArray,
        mimeType: String,
        formFields: Map<String, String> = emptyMap(),
        retries: Int = 3,
        retryDelayMs: Long = 1_000L
    ): Response {
        var lastException: Exception? = null

        // The parts and the decile tracker are rebuilt on every attempt, so a retry resends the
        // whole file and logs progress from the start.
        repeat(retries) { attempt ->
            try {
                var lastLoggedDecile = -1L

                val fileHeaders = Headers.build {
                    append(HttpHeaders.ContentType, mimeType)
                    append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                }

                val parts = formData {
                    append("file", fileData, fileHeaders)
                    formFields.forEach { (key, value) -> append(key, value) }
                }

                val response = ktorClient.submitFormWithBinaryData(
                    url = url,
                    formData = parts
                ) {
                    // Skip Content-Type on the outer request headers — submitFormWithBinaryData
                    // already sets the multipart/form-data content type
                    headers.forEach { (k, v) ->
                        if (!k.equals(HttpHeaders.ContentType, ignoreCase = true)) header(k, v)
                    }
                    // These per-request limits replace the client's 20 s request timeout for the
                    // upload.
                    timeout {
                        requestTimeoutMillis = 120_000
                        socketTimeoutMillis = 60_000
                    }
                    onUpload { bytesSentTotal, contentLength ->
                        val percent = if (contentLength != null && contentLength > 0) {
                            // This is integer percent, so 512_000 sent of 1_024_000 gives 50.
                            bytesSentTotal * 100 / contentLength
                        } else null

                        // Log only at each 10% milestone
                        if (percent != null && percent % 10 == 0.toLong() && percent != lastLoggedDecile) {
                            lastLoggedDecile = percent
                            Log.d("Test", "progress: $percent% | bytesSentTotal $bytesSentTotal | contentLength: $contentLength")
                        }
                    }
                }

                return Response(
                    statusCode = response.status.value,
                    body = response.readBytes()
                )
            } catch (e: Exception) {
                lastException = e
                if (attempt < retries - 1) delay(retryDelayMs)
            }
        }
        throw lastException ?: Exception("Multipart request failed after $retries attempts")
    }

}
