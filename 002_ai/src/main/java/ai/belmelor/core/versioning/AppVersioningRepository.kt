/*
 * Contract for fetching minimum app versions, with failures returned as a Result.
 */
package ai.belmelor.core.versioning

interface AppVersioningRepository {
    suspend fun fetchMinimumApiVersions(): Result<MinimumApiVersioning>
}
