// Stand-in for the LogRocket Android SDK, which no registry serves here: only the members the project calls.
package com.logrocket.core.network

/**
 * Collects one outgoing request; [capture] records it as started at [startMs] and returns the
 * builder for its response.
 */
interface IRequestBuilder {
    fun setUrl(url: String): IRequestBuilder
    fun setMethod(method: String): IRequestBuilder
    fun setHeaders(headers: Map<String, String>): IRequestBuilder
    fun setBody(body: String): IRequestBuilder
    fun capture(startMs: Long): IResponseBuilder
}
