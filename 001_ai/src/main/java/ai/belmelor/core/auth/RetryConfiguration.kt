package ai.belmelor.core.auth

/**
 * Configuration for automatic retry behavior with exponential backoff.
 */
object RetryConfiguration {
    /**
     * Maximum number of retry attempts for failed requests.
     */
    const val MAX_RETRIES = 3

    /**
     * Base delay in milliseconds for exponential backoff.
     */
    const val INITIAL_DELAY_MS = 1000L

    /**
     * Maximum delay in milliseconds between retries.
     */
    const val MAX_DELAY_MS = 32000L

    /**
     * Base multiplier for exponential backoff calculation.
     */
    const val EXPONENTIAL_BASE = 2.0

    /**
     * HTTP status codes that should trigger retry logic.
     * Includes transient errors and timeout errors.
     */
    val RETRYABLE_STATUS_CODES = setOf(
        408,                    // Request Timeout
        429,                    // Too Many Requests
        500,                    // Internal Server Error
        502,                    // Bad Gateway
        503,                    // Service Unavailable
        504                     // Gateway Timeout
    )

    /**
     * Jitter factor (0.8 to 1.2 = ±20% randomness).
     * Stored as min/max for calculation.
     */
    const val JITTER_MIN = 0.8
    /**
     * With MAX_RETRIES 3 there are 4 attempts and 3 waits of about 1000, 2000 and 4000 ms, each
     * scaled by 0.8 to 1.2. Jitter is applied after the 32000 ms cap, so a wait can reach 38400
     * ms.
     */
    const val JITTER_MAX = 1.2
}
