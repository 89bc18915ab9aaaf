/*
 * Contract for loading the user profile, with an observable cache that can be cleared.
 */
package ai.belmelor.core.profile

import kotlinx.coroutines.flow.StateFlow

interface ProfileRepository {
    val cachedUserProfile: StateFlow<UserProfile?>

    suspend fun fetchUserProfile(forceRefresh: Boolean = false): Result<UserProfile>
    fun clearCache()
}
