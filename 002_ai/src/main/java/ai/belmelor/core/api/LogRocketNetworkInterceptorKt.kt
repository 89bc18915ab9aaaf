/*
 * Provides the helpers behind the LogRocket interceptor: header redaction, size-capped body
 * snapshots and a small background pool that sends captures. Snapshots are taken on the calling
 * thread and passed as plain strings and maps into tasks given to submitCapture. That function
 * runs them on three daemon threads and schedules a cancel five seconds later. Capture errors are
 * swallowed inside each task, so network calls never see them.
 */
@file:JvmName("LogRocketNetworkInterceptorKt")

package ai.belmelor.core.api

import com.logrocket.core.LogRocket
import com.logrocket.core.network.IRequestBuilder
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * Bodies larger than this (65536 bytes) are not captured, and the same value caps how much of a
 * response is peeked.
 */
private const val MAX_CAPTURED_BODY_BYTES: Long = 64L * 1024L

private const val CAPTURE_TASK_TIMEOUT_MS: Long = 5_000L

private const val REDACTED_HEADER_VALUE: String = "[REDACTED]"

// Credential-bearing headers whose values are never included in captures.
private val REDACTED_HEADER_NAMES: Set<String> =
  setOf("authorization", "proxy-authorization", "cookie", "set-cookie")

/**
 * Three fixed threads with a queue of 64. Once the queue is full, DiscardPolicy drops further
 * captures silently instead of blocking the network thread.
 */
private val captureExecutor: ThreadPoolExecutor =
  ThreadPoolExecutor(
    3,
    3,
    0L,
    TimeUnit.MILLISECONDS,
    LinkedBlockingQueue(64),
    // Daemon threads so stuck tasks don't prevent process exit.
    ThreadFactory { runnable: Runnable ->
      Thread(runnable, "LogRocketCapture").apply {
        isDaemon = true
      }
    },
    ThreadPoolExecutor.DiscardPolicy(),
  )

private val captureTimeoutScheduler: ScheduledExecutorService =
  Executors.newSingleThreadScheduledExecutor { runnable: Runnable ->
    Thread(runnable, "LogRocketCaptureTimeout").apply {
      isDaemon = true
    }
  }

// Cancels the task if it doesn't finish within CAPTURE_TASK_TIMEOUT_MS.
internal fun submitCapture(task: () -> Unit) {
  val future: Future<*> = captureExecutor.submit(Runnable { task() })
  // cancel(true) interrupts the task if it is still running and has no effect on a task that has
  // already finished.
  captureTimeoutScheduler.schedule(Runnable { future.cancel(true) }, CAPTURE_TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
}

/**
 * Reports a call that threw before any response arrived. It uses status code 0 and puts the
 * exception's class name and message in the response body, e.g. "SocketTimeoutException: timeout".
 */
internal fun captureFailure(
  request: Request,
  requestHeaders: Map<String, String>,
  requestBodySnapshot: String?,
  startMs: Long,
  error: Exception,
) {
  // The end time is taken here on the calling thread, so time spent waiting in the executor queue
  // does not inflate the duration.
  val endMs: Long = System.currentTimeMillis()
  submitCapture {
    try {
      val builder: IRequestBuilder =
        LogRocket.newRequestBuilder()
          .setUrl(request.url.toString())
          .setMethod(request.method)
          .setHeaders(requestHeaders)

      if (requestBodySnapshot != null) {
        builder.setBody(requestBodySnapshot)
      }

      builder.capture(startMs)
        .setStatusCode(0)
        .setDuration((endMs - startMs).toDouble())
        .setBody("${error::class.simpleName}: ${error.message}")
        .capture(endMs)
    } catch (_: Exception) {}
  }
}

/**
 * Names are matched case-insensitively against the redaction set. Repeated headers are joined with
 * commas, e.g. two Accept values a and b become "a,b".
 */
internal fun Headers.toCaptureMap(): Map<String, String> =
  names().associateWith { name ->
    if (name.lowercase() in REDACTED_HEADER_NAMES) {
      REDACTED_HEADER_VALUE
    } else {
      values(name).joinToString(",")
    }
  }

internal fun peekRequestBodyOrNull(request: Request): String? {
  val body = request.body ?: return null
  // OneShot bodies (e.g. multipart pipes) can only be consumed once — peeking would break the real send.
  // Check via isOneShot()/isDuplex() which don't consume the stream.
  if (body.isDuplex() || body.isOneShot()) return null

  val length: Long =
    try {
      body.contentLength()
    } catch (_: Exception) {
      -1L
    }
  // An unknown length (-1) or one above 64 KiB skips capture, so writeTo never buffers a large
  // body in memory.
  if (length < 0L || length > MAX_CAPTURED_BODY_BYTES) return null

  return try {
    val buffer = Buffer()
    body.writeTo(buffer)
    // Decoded as UTF-8 whatever the content type.
    buffer.readUtf8()
  } catch (_: Exception) {
    null
  }
}

internal fun peekResponseBodyOrNull(response: Response): String? {
  // Chunked responses report -1 and are therefore never captured.
  val length: Long = response.body?.contentLength() ?: -1L
  if (length < 0L || length > MAX_CAPTURED_BODY_BYTES) return null

  return try {
    // Copies up to the cap from a buffered source and leaves the original body unread for the
    // caller.
    response.peekBody(MAX_CAPTURED_BODY_BYTES).string()
  } catch (_: Exception) {
    null
  }
}
