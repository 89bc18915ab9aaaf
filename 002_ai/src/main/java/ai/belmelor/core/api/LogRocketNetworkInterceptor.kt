/*
 * Records each OkHttp call to LogRocket without changing the request or response. The request's
 * headers and body are snapshotted before the call is sent, the call is timed, and then the
 * response's headers and body are snapshotted too. The capture itself runs as a background task
 * through submitCapture, using only these copied values. If the call throws, captureFailure
 * records it and the same exception is rethrown to the caller.
 */
package ai.belmelor.core.api

import com.logrocket.core.LogRocket
import com.logrocket.core.network.IRequestBuilder
import com.logrocket.core.network.IResponseBuilder
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class LogRocketNetworkInterceptor : Interceptor {
  @Throws(Exception::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val originalRequest: Request = chain.request()
    // Read before proceed, while the body has not yet been sent; null when the body is one-shot,
    // duplex, of unknown length or above the size cap.
    val requestBodySnapshot: String? = peekRequestBodyOrNull(originalRequest)
    val requestHeaders: Map<String, String> = originalRequest.headers.toCaptureMap()

    val startMs: Long = System.currentTimeMillis()
    val response: Response =
      try {
        chain.proceed(originalRequest)
      } catch (e: Exception) {
        captureFailure(originalRequest, requestHeaders, requestBodySnapshot, startMs, e)
        throw e
      }
    val endMs: Long = System.currentTimeMillis()
    // Wall-clock difference, e.g. a start of 1000 and an end of 1250 give 250.0.
    val durationMs: Double = (endMs - startMs).toDouble()

    // Taken with peekBody, so the caller can still read the whole body from the returned response.
    val responseBodySnapshot: String? = peekResponseBodyOrNull(response)
    val responseHeaders: Map<String, String> = response.headers.toCaptureMap()
    val statusCode: Int = response.code

    // The task only uses values copied above, so it never touches the live response streams.
    submitCapture {
      try {
        val requestBuilder: IRequestBuilder = LogRocket.newRequestBuilder()
          .setUrl(originalRequest.url.toString())
          .setMethod(originalRequest.method)
          .setHeaders(requestHeaders)

        if (requestBodySnapshot != null) {
          requestBuilder.setBody(requestBodySnapshot)
        }

        val responseBuilder: IResponseBuilder = requestBuilder.capture(startMs)
          .setStatusCode(statusCode)
          .setDuration(durationMs)
          .setHeaders(responseHeaders)

        if (responseBodySnapshot != null) {
          responseBuilder.setBody(responseBodySnapshot)
        }

        responseBuilder.capture(endMs)
      } catch (_: Exception) {
        // Never crash the host app for capture errors
      }
    }

    return response
  }
}
