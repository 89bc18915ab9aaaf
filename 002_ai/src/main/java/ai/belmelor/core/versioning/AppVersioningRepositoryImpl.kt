/*
 * Fetches minimum app versions from the mobile_apps/versions endpoint, converts the response
 * object into the domain model and logs whether it succeeded.
 */
package ai.belmelor.core.versioning

import ai.belmelor.core.api.ApiService
import ai.belmelor.core.common.Log

internal class AppVersioningRepositoryImpl(
    private val apiService: ApiService,
) : AppVersioningRepository {

    override suspend fun fetchMinimumApiVersions(): Result<MinimumApiVersioning> {
        return try {
        // mapCatching turns an exception from the conversion into a failure instead of letting it
        // escape.
        apiService.get("/mobile_apps/versions", MinimumApiVersioningRO::class)
              .mapCatching { it.toMinimumApiVersioning() }
                .also { result ->
                  result.onSuccess {
                    Log.d(TAG, "Successfully fetched minimum app versions")
                  }
                  result.onFailure { throwable ->
                    Log.w(TAG, "Failed to fetch minimum app versions", throwable)
                  }
                }
        } catch (e: Exception) {
            // An exception thrown outside the Result chain, such as by get itself, still reaches
            // callers as a failure.
            Result.failure(e)
        }
    }

    companion object {
        const val TAG = "AppVersioningRepository"
    }
}
