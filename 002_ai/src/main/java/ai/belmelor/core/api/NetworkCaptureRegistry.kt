package ai.belmelor.core.api

import kotlinx.coroutines.sync.Mutex

/**
 * Registry for platform-specific network capture handlers (e.g. an OkHttp Interceptor on Android).
 * Captures registered early (app startup) are collected and wired into the HTTP engine when the
 * engine is created. Using `Any` avoids platform dependencies in common code; actual
 * implementations cast to their interceptor types.
 */
object NetworkCaptureRegistry {
	private val mutex = Mutex()
	private val captures = mutableListOf<Any>()
	private var consumed = false

	// Blocking lock: spins on tryLock so it can be used outside coroutines
	private inline fun <T> withLock(block: () -> T): T {
		// Busy-waits until the lock is free. The Mutex is not reentrant, so calling add or consume
		// from inside block would spin forever.
		while (!mutex.tryLock()) {
		}
		try {
			return block()
		} finally {
			mutex.unlock()
		}
	}
	
	// Synchronous add for app startup - errors if already consumed
	// This ensures configuration happens before first network request
	fun add(capture: Any) {
		withLock {
			if (consumed) {
				throw IllegalStateException(
					"NetworkCaptureRegistry.add() must be called before the first network request " +
					"(e.g. in Application.attachBaseContext)"
				)
			}
			captures.add(capture)
		}
	}
	
	// Consume all registered captures and mark as consumed
	fun consume(): List<Any> = withLock {
		// Captures are never cleared, so every later consume returns the same list again.
		consumed = true
		// Returns a copy, so callers iterate it outside the lock.
		captures.toList()
	}
}
