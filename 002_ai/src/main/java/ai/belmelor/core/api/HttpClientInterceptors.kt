package ai.belmelor.core.api

import okhttp3.Interceptor

/**
 * Registry of OkHttp interceptors. Interceptors added via [add] are kept in
 * registration order.
 *
 * Call [add] from `Application.attachBaseContext()`: the registry is
 * read once on the first network request and cannot be mutated afterwards.
 */
public object HttpClientInterceptors {
    private val lock = Any()
    private val interceptors: MutableList<Interceptor> = mutableListOf()
    private var consumed = false

    /**
     * Adds [interceptor] to the registry.
     *
     * Must be called before the registry is first read. Throws
     * [IllegalStateException] if the registry has already been consumed.
     *
     * Registration order is preserved.
     */
    @InterceptorHttpClientApi
    public fun add(interceptor: Interceptor) {
        synchronized(lock) {
            check(!consumed) {
                "HttpClientInterceptors.add() must be called before the first network request " +
                    "(e.g. in Application.attachBaseContext)"
            }
            interceptors += interceptor
        }
    }

    /**
     * Returns a snapshot of the registered interceptors and marks the
     * registry as consumed; further [add] calls will throw.
     */
    internal fun consume(): List<Interceptor> {
        synchronized(lock) {
            // Set under the same lock as the check in add, so a racing add either lands in this
            // snapshot or throws; it is never silently lost.
            consumed = true
            // Copy, so callers never hold the mutable backing list.
            return interceptors.toList()
        }
    }
}
