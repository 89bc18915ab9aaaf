package ai.belmelor.core.api

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.Interceptor

/**
 * Android HttpClient engine — OkHttp.
 * Drains any [NetworkCaptureRegistry] captures and adds those that are OkHttp
 * [Interceptor]s to the engine.
 */
actual fun createPlatformHttpClientEngine(): HttpClientEngine {
	// Consuming here closes the registry, so any later add throws instead of being missed.
	// Captures that are not Interceptors are dropped.
	return OkHttp.create {
		// Register every captured interceptor on this OkHttpConfig
		NetworkCaptureRegistry.consume().forEach { capture ->
			(capture as? Interceptor)?.let { addInterceptor(it) }
		}
	}
}
