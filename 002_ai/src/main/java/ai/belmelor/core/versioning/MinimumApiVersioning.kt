/*
 * Domain model holding the Android minimum app version and its update URL.
 */
package ai.belmelor.core.versioning

data class MinimumApiVersioning(val android: PlatformDetail) {
    data class PlatformDetail(val minimumVersion: String, val updateUrl: String)
}
