// Stand-in for the LogRocket Android SDK, which no registry serves here: only the members the project calls.
package com.logrocket.core.network

/**
 * Collects the response to a captured request; [capture] stores the finished call.
 */
interface IResponseBuilder {
    fun setStatusCode(statusCode: Int): IResponseBuilder
    fun setDuration(durationMs: Double): IResponseBuilder
    fun setHeaders(headers: Map<String, String>): IResponseBuilder
    fun setBody(body: String): IResponseBuilder
    fun capture(endMs: Long)
}
