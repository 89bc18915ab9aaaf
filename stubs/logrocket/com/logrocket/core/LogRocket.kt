// Stand-in for the LogRocket Android SDK, which no registry serves here: it keeps captured network calls in memory and sends nothing.
package com.logrocket.core

import com.logrocket.core.network.IRequestBuilder
import com.logrocket.core.network.IResponseBuilder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One network call as given to the builders. Values never set stay null (or empty headers).
 */
data class CapturedNetworkCall(
    val url: String?,
    val method: String?,
    val requestHeaders: Map<String, String>,
    val requestBody: String?,
    val startMs: Long,
    val statusCode: Int?,
    val durationMs: Double?,
    val responseHeaders: Map<String, String>,
    val responseBody: String?,
    val endMs: Long,
)

object LogRocket {
    // Captures arrive from several worker threads at once.
    private val calls = CopyOnWriteArrayList<CapturedNetworkCall>()

    /** Every call whose response was captured, oldest first. */
    val capturedNetworkCalls: List<CapturedNetworkCall> get() = calls.toList()

    fun clearCapturedNetworkCalls() = calls.clear()

    fun newRequestBuilder(): IRequestBuilder = RequestBuilder()

    private class RequestBuilder : IRequestBuilder {
        var url: String? = null
        var method: String? = null
        var headers: Map<String, String> = emptyMap()
        var body: String? = null

        override fun setUrl(url: String): IRequestBuilder = apply { this.url = url }
        override fun setMethod(method: String): IRequestBuilder = apply { this.method = method }
        override fun setHeaders(headers: Map<String, String>): IRequestBuilder = apply { this.headers = headers.toMap() }
        override fun setBody(body: String): IRequestBuilder = apply { this.body = body }
        override fun capture(startMs: Long): IResponseBuilder = ResponseBuilder(this, startMs)
    }

    private class ResponseBuilder(private val request: RequestBuilder, private val startMs: Long) : IResponseBuilder {
        var statusCode: Int? = null
        var durationMs: Double? = null
        var headers: Map<String, String> = emptyMap()
        var body: String? = null

        override fun setStatusCode(statusCode: Int): IResponseBuilder = apply { this.statusCode = statusCode }
        override fun setDuration(durationMs: Double): IResponseBuilder = apply { this.durationMs = durationMs }
        override fun setHeaders(headers: Map<String, String>): IResponseBuilder = apply { this.headers = headers.toMap() }
        override fun setBody(body: String): IResponseBuilder = apply { this.body = body }

        override fun capture(endMs: Long) {
            calls.add(
                CapturedNetworkCall(
                    request.url, request.method, request.headers, request.body, startMs,
                    statusCode, durationMs, headers, body, endMs,
                )
            )
        }
    }
}
