/*
 * Loads the user profile from the API service and converts it with toUserProfile. It keeps the
 * last success in a state flow that observers read. A cached profile is returned without a network
 * call until clearCache runs, or until a forced refresh clears it first. Failures leave the cache
 * unchanged and come back as Result.failure, while coroutine cancellation is rethrown.
 */
package ai.belmelor.core.profile

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.models.toUserProfile
import ai.belmelor.core.common.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileRepositoryImpl(
    private val fortressApiService: FortressApiService
) : ProfileRepository {

    companion object {
        private const val LOG_TAG = "AccountRepository"
    }

    private val _cachedUserProfile = MutableStateFlow<UserProfile?>(null)
    override val cachedUserProfile: StateFlow<UserProfile?> = _cachedUserProfile.asStateFlow()

    private var cacheTimestamp: Long = 0L

    override suspend fun fetchUserProfile(forceRefresh: Boolean): Result<UserProfile> {
        return try {
            // 1. Check Cache
            if (forceRefresh) {
                clearCache()
            }

            // The return inside let exits fetchUserProfile itself, so the API call is skipped
            // whenever a profile is cached.
            _cachedUserProfile.value?.let { cachedProfile ->
                return Result.success(cachedProfile)
            }

            // 2. Fetch from API
            val ro = fortressApiService.fetchUserProfile().getOrThrow()
            val profile = ro.toUserProfile()

            // 3. Update Cache
            _cachedUserProfile.value = profile

            Log.d(LOG_TAG, "Successfully fetched user profile.")
            Result.success(profile)
        } catch (e: Exception) {
            // Rethrown so that cancelling the calling coroutine propagates instead of turning into
            // a failure result.
            if (e is CancellationException) throw e
            // Any other failure, including an API error rethrown by getOrThrow, becomes Result.failure
            // without writing the cache.
            Log.d(LOG_TAG, e.message ?: "Failed to fetch user profile.")
            Result.failure(e)
        }
    }

    override fun clearCache() {
        _cachedUserProfile.value = null
        cacheTimestamp = 0L
    }
}
