package ai.belmelor.core.api

import io.ktor.client.HttpClient as KtorHttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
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
import kotlinx.coroutines.delay
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

object HttpClient {
    
    /**
     * Decodes a JSON string into an instance of the specified class using Kotlinx Serialization.
     * 
     * @param string The JSON string to decode
     * @param kClass The KClass to deserialize into
     * @return An instance of type T
     * @throws kotlinx.serialization.SerializationException if the JSON cannot be decoded
     */
    @OptIn(InternalSerializationApi::class)
    fun <T: Any> decodeFromStringWithClass(string: String, kClass: KClass<T>): T {
        // Get the serializer for the given KClass
        val serializer = kClass.serializer()
        // Decode the JSON string using the serializer
        return json.decodeFromString(serializer, string)
    }
    
    /**
     * Encodes an object to JSON using Kotlinx Serialization and converts to ByteArray.
     * 
     * @param body The object to encode (must have a @Serializable annotation)
     * @return ByteArray containing the JSON representation of the object
     */
    @OptIn(InternalSerializationApi::class)
    internal fun encodeBody(body: Any): ByteArray {
        // The serializer comes from the runtime class, so only classes with a generated serializer
        // can be encoded. The post, patch and delete methods instead use the static type T.
        @Suppress("UNCHECKED_CAST")
        return json.encodeToString(
            body::class.serializer() as SerializationStrategy<Any>,
            body
        ).encodeToByteArray()
    }
    
    private val ktorClient = KtorHttpClient {
        // Both limits apply to each attempt separately, so a retried call can take several times
        // requestTimeoutMillis.
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 20_000
        }
    }

    /**
     * This must be published because the public inline functions body, post, patch and delete
     * reference it from caller code.
     */
    @PublishedApi
    internal val json = Json {
        // Decoding tolerates extra fields, unquoted values, and nulls or unknown enum values where
        // a default exists. Encoding always writes default values.
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }

    data class Response(val statusCode: Int, val body: ByteArray) {
        /**
         * Only 2xx counts as success; 3xx and above are false.
         */
        val isSuccessful: Boolean
            get() = statusCode in 200..299

        /**
         * Returns the body as a UTF-8 string.
         */
        fun bodyAsText(): String = body.decodeToString()

        /**
         * Decodes the body into an instance of type T using Kotlinx Serialization.
         *
         * @param T The type to decode the body into
         * @return The decoded object of type T
         * @throws kotlinx.serialization.SerializationException if the body cannot be decoded
         */
        inline fun <reified T> body(): T {
            val jsonStr = bodyAsText()
            return json.decodeFromString(jsonStr)
        }

        // Compares the body by content rather than by array reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Response
            if (statusCode != other.statusCode) return false
            return body.contentEquals(other.body)
        }

        /**
         * This hashes the array contents so it stays consistent with equals.
         */
        override fun hashCode(): Int {
            var result = statusCode
            result = 31 * result + body.contentHashCode()
            return result
        }
    }
    
    /**
     * Internal implementation of a request with retry logic.
     * 
     * @param method The HTTP method to use (GET, POST, etc.)
     * @param url The full URL for the request
     * @param headers Optional headers to include with the request
     * @param bodyBytes Optional request body as a ByteArray
     * @param contentType Optional content type of the request body
     * @param retries Maximum number of attempts
     * @param retryDelayMs Delay between retries in milliseconds
     * @return Response containing the status code and body
     */
    @PublishedApi
    internal suspend fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        bodyBytes: ByteArray? = null,
        contentType: String? = "application/json",
        retries: Int = 3,
        retryDelayMs: Long = 1000L
    ): Response {
        var lastException: Exception? = null
        
        repeat(retries) { attempt ->
            try {
                val requestBuilder = HttpRequestBuilder().apply {
                    url(url)
                    this.method = HttpMethod(method)
                    // A caller's Content-Type entry is dropped in any letter case, so the
                    // contentType parameter is the only source of that header.
                    headers.forEach { (k, v) -> 
                        if (!k.equals("Content-Type", ignoreCase = true)) {
                            header(k, v) 
                        }
                    }
                    contentType?.let { contentType(ContentType.parse(it)) }
                    bodyBytes?.let { setBody(it) }
                }
                
                val httpResponse = HttpStatement(requestBuilder, ktorClient).execute()
                return Response(httpResponse.status.value, httpResponse.readBytes())
            } catch (e: Exception) {
                lastException = e
                // Only exceptions are retried; a non-2xx status is returned at once as a normal
                // Response. The delay runs between attempts only, so 3 attempts wait at most 2 ×
                // retryDelayMs.
                if (attempt < retries - 1) {
                    delay(retryDelayMs)
                    return@repeat
                }
            }
        }
        
        // With retries <= 0 the loop never runs and lastException stays null, so this generic
        // exception is thrown without any request being sent.
        throw lastException ?: Exception("Request failed after $retries attempts")
    }

    internal suspend fun readBodyWithProgress(
        channel: ByteReadChannel,
        contentLength: Long?,
        onProgress: (suspend (bytesDownloaded: Long, bytesTotal: Long?) -> Unit)? = null
    ): ByteArray {
        // The first report is always 0, sent before any byte arrives. A retried download starts
        // again from 0.
        onProgress?.invoke(0, contentLength)
        
        // Lengths that are negative or too large for an Int take the chunked path, because the
        // buffer below is indexed by Int.
        if (contentLength != null && contentLength >= 0 && contentLength <= Int.MAX_VALUE) {
            // If we know the content length, we read up to it, growing the buffer as data arrives
            val expected = contentLength.toInt()
            var buffer = ByteArray(minOf(expected, 65536))
            var bytesRead = 0
            var bytesReadTotal = 0
            
            // At most contentLength bytes are read. Any extra bytes the server sends are left
            // unread in the channel.
            while (bytesReadTotal < expected) {
                if (bytesReadTotal == buffer.size) {
                    // Doubling is done in Long so a large buffer cannot overflow Int, and it is
                    // capped at expected. For example, 200000 bytes grows 65536 → 131072 → 200000.
                    buffer = buffer.copyOf(minOf(expected.toLong(), buffer.size.toLong() * 2).toInt())
                }
                bytesRead = channel.readAvailable(buffer, bytesReadTotal, buffer.size - bytesReadTotal)
                if (bytesRead == -1) {
                    break // EOF
                }
                bytesReadTotal += bytesRead
                onProgress?.invoke(bytesReadTotal.toLong(), contentLength)
            }
            // A body cut short by EOF is trimmed to the bytes actually received. A zero length
            // skips the loop and returns an empty array.
            return if (bytesReadTotal == buffer.size) buffer else buffer.copyOf(bytesReadTotal)
        } else {
            // If we don't know the content length, we need to read in chunks
            val buffers = mutableListOf<ByteArray>()
            val chunk = ByteArray(65536) // 64KB chunks
            var totalRead = 0L
            
            while (!channel.isClosedForRead) {
                val bytesRead = channel.readAvailable(chunk)
                if (bytesRead > 0) {
                    // The chunk array is reused on every read, so each slice must be copied before
                    // it is stored.
                    buffers.add(chunk.copyOf(bytesRead))
                    totalRead += bytesRead
                    onProgress?.invoke(totalRead, null)
                } else {
                    // A read of 0 or -1 ends the body here, even if the channel is not yet closed.
                    break
                }
            }
            
            // Combine all chunks into a single ByteArray
            val totalSize = buffers.sumOf { it.size }
            val result = ByteArray(totalSize)
            var offset = 0
            buffers.forEach { buffer ->
                buffer.copyInto(result, offset)
                offset += buffer.size
            }
            return result
        }
    }

    suspend fun downloadBinary(
        url: String,
        headers: Map<String, String> = emptyMap(),
        onProgress: (suspend (bytesDownloaded: Long, bytesTotal: Long?) -> Unit)? = null
    ): Response {
        var lastException: Exception? = null

        // Attempts and delay are fixed here, unlike request, which takes them as parameters.
        repeat(3) { attempt ->
            try {
                val httpResponse = ktorClient.prepareGet(url) {
                    headers.forEach { (k, v) ->
                        if (!k.equals("Content-Type", ignoreCase = true)) {
                            header(k, v)
                        }
                    }
                }.execute { response ->
                    val channel = response.bodyAsChannel()
                    val contentLength = response.contentLength()
                    
                    // Read the response body with progress tracking
                    val body = readBodyWithProgress(
                        channel = channel,
                        contentLength = contentLength,
                        onProgress = onProgress
                    )
                    
                    Response(response.status.value, body)
                }

                return@downloadBinary httpResponse
            } catch (e: Exception) {
                lastException = e
                if (attempt < 2) {
                    delay(1000)
                    return@repeat
                }
            }
        }
        throw lastException ?: Exception("Download failed after 3 attempts")
    }

    /**
     * Performs a GET request and returns the response.
     * @param url The URL to request
     * @param headers Optional headers to include with the request
     * @return Response containing status code and body
     */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): Response =
        request("GET", url, headers)

    /**
     * Performs a POST request and returns the response.
     *
     * @param url The URL to request
     * @param headers Optional headers to include with the request
     * @param body The object to serialize as JSON in the request body
     * @return Response containing status code and body
     */
    suspend inline fun <reified T> post(url: String, headers: Map<String, String> = emptyMap(), body: T): Response =
        request("POST", url, headers, json.encodeToString(body).encodeToByteArray())

    /**
     * Performs a PATCH request and returns the response.
     *
     * @param url The URL to request
     * @param headers Optional headers to include with the request
     * @param body The object to serialize as JSON in the request body
     * @return Response containing status code and body
     */
    suspend inline fun <reified T> patch(url: String, headers: Map<String, String> = emptyMap(), body: T): Response =
        request("PATCH", url, headers, json.encodeToString(body).encodeToByteArray())

    /**
     * Performs a DELETE request and returns the response.
     * @param url The URL to request
     * @param headers Optional headers to include with the request
     * @param body The object to serialize as JSON in the request body
     * @return Response containing status code and body
     */
    suspend inline fun <reified T> delete(url: String, headers: Map<String, String> = emptyMap(), body: T): Response =
        request("DELETE", url, headers, json.encodeToString(body).encodeToByteArray())

    /**
     * Performs a multipart POST request to upload a file with optional form fields.
     * Useful for file uploads where the file needs to be sent as multipart/form-data.
     *
     * @param url The URL to send the request to
     * @param headers Optional headers to include with the request
     * @param fileName The file name to set in the form data
     * @param fileData The binary data of the file to upload
     * @param mimeType The content type of the uploaded file
     * @param formFields Optional form fields to include in the request (key-value pairs)
     * @param retries Maximum number of attempts (default: 3)
     * @param retryDelayMs Delay between retries in milliseconds (default: 1000ms)
     * @return Response containing the status code and body
     * @throws Exception if the request fails after all retries
     */
    suspend fun postMultipart(
        url: String,
        headers: Map<String, String> = emptyMap(),
        fileName: String,
        fileData: ByteArray,
        mimeType: String,
        formFields: Map<String, String> = emptyMap(),
        retries: Int = 3,
        retryDelayMs: Long = 1000L
    ): Response {
        var lastException: Exception? = null

        repeat(retries) { attempt ->
            try {
                // The form is rebuilt on every attempt, so each retry sends the same file bytes
                // again.
                val formData = formData {
                    // Add the file
                    append("file", fileData, Headers.build {
                        append(HttpHeaders.ContentType, mimeType)
                        // The part is named "file" by the append key. This header carries only the
                        // file name, with fileName inserted unescaped between the quotes.
                        append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                    })
                    
                    // Add any additional form fields
                    formFields.forEach { (key, value) ->
                        append(key, value)
                    }
                }

                val requestBuilder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    setBody(MultiPartFormDataContent(formData))
                    url(url)
                    // Content-Type is skipped because MultiPartFormDataContent supplies its own,
                    // including the boundary.
                    headers.forEach { (k, v) ->
                        if (!k.equals("Content-Type", ignoreCase = true)) {
                            header(k, v)
                        }
                    }
                }

                val httpResponse = HttpStatement(requestBuilder, ktorClient).execute()
                return Response(httpResponse.status.value, httpResponse.readBytes())
            } catch (e: Exception) {
                lastException = e
                if (attempt < retries - 1) {
                    delay(retryDelayMs)
                    return@repeat
                }
            }
        }

        throw lastException ?: Exception("Multipart request failed after $retries attempts")
    }
}
