package ai.belmelor.core.api

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.Interceptor

/**
 * Android HttpClient engine — OkHttp.
 * Drains any [NetworkCaptureRegistry] captures and [HttpClientInterceptors] and adds those that are OkHttp
 * [Interceptor]s to the engine.
 */
fun createPlatformHttpClientEngine(): HttpClientEngine {
	// Consuming here closes the registries, so any later add throws instead of being missed.
	// Captures that are not Interceptors are dropped.
	return OkHttp.create {
		// Register every captured interceptor on this OkHttpConfig
		(NetworkCaptureRegistry.consume() + HttpClientInterceptors.consume()).forEach { capture ->
			(capture as? Interceptor)?.let { addInterceptor(it) }
		}
	}
}
