package ai.belmelor.core.auth

import ai.belmelor.core.common.Log
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Utility functions for implementing retry logic with exponential backoff.
 */
object RetryUtils {

    private const val TAG = "RetryUtils"

    /**
     * Executes a suspending function with automatic retry on failures.
     *
     * @param maxRetries Maximum number of retry attempts
     * @param initialDelayMillis Initial delay before first retry (ms)
     * @param maxDelayMillis Maximum delay between retries (ms)
     * @param exponentialBase Base for exponential calculation
     * @param shouldRetry Predicate to determine if an exception should trigger retry
     * @param operationName Description for logging
     * @param block The suspending operation to execute
     * @return Result of the operation
     * @throws Exception if operation fails after all retries
     */
    suspend fun <T> withRetry(
        maxRetries: Int = RetryConfiguration.MAX_RETRIES,
        initialDelayMillis: Long = RetryConfiguration.INITIAL_DELAY_MS,
        maxDelayMillis: Long = RetryConfiguration.MAX_DELAY_MS,
        exponentialBase: Double = RetryConfiguration.EXPONENTIAL_BASE,
        shouldRetry: (Exception) -> Boolean = { true },
        operationName: String? = null,
        block: suspend (attempt: Int) -> T
    ): T {
        val logPrefix = operationName?.let { "[$it] " } ?: ""
        var lastException: Exception? = null

        // The range gives maxRetries + 1 attempts, and attempt 0 is the first try. With maxRetries
        // 0 the block runs once; with a negative value it never runs.
        for (attempt in 0..maxRetries) {
            try {
                if (attempt > 0) {
                    Log.d(TAG, "${logPrefix}Retry attempt $attempt/$maxRetries")
                }
                return block(attempt)
            } catch (e: Exception) {
                lastException = e

                // A non-retryable failure is rethrown at once, with no delay and no further
                // attempts.
                if (!shouldRetry(e)) {
                    Log.w(TAG, "${logPrefix}Exception not retryable: ${e.message}")
                    throw e
                }

                // No delay follows the final failure; the loop ends and the last exception is
                // thrown.
                if (attempt < maxRetries) {
                    val delayMs = calculateDelay(
                        attempt = attempt,
                        initialDelayMillis = initialDelayMillis,
                        maxDelayMillis = maxDelayMillis,
                        exponentialBase = exponentialBase
                    )
                    Log.w(TAG, "${logPrefix}Operation failed on attempt ${attempt + 1}: ${e.message}. Retrying in ${delayMs}ms...")
                    delay(delayMs)
                } else {
                    Log.e(TAG, "${logPrefix}Operation failed after ${maxRetries + 1} attempts: ${e.message}")
                }
            }
        }

        // lastException stays null only when the loop never ran, which happens only with a
        // negative maxRetries.
        throw lastException ?: Exception("Operation failed after $maxRetries retries")
    }

    /**
     * Calculates delay for next retry using exponential backoff with jitter.
     *
     * Formula: delay = min(initialDelay * (base ^ attempt), maxDelay) * jitter
     */
    private fun calculateDelay(
        attempt: Int,
        initialDelayMillis: Long,
        maxDelayMillis: Long,
        exponentialBase: Double
    ): Long {
        // Calculate exponential delay
        val exponentialDelay = (initialDelayMillis * exponentialBase.pow(attempt)).toLong()

        // Cap at max delay
        val cappedDelay = minOf(exponentialDelay, maxDelayMillis)

        // Add jitter
        val jitterRange = RetryConfiguration.JITTER_MIN..RetryConfiguration.JITTER_MAX
        // Uniform in [0.8, 1.2), so each wait lands within 20% of the capped delay.
        val jitterFactor = jitterRange.start + Random.nextDouble() * (jitterRange.endInclusive - jitterRange.start)
        // For example, attempt 2 with the defaults gives 1000 * 2^2 = 4000 ms, then a wait between
        // 3200 and 4800 ms.
        return (cappedDelay * jitterFactor).toLong()
    }
}
