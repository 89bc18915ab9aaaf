/*
 * Deserializes the versioning payload, whose android fields use snake_case keys, and maps it to
 * the domain model.
 */
package ai.belmelor.core.versioning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MinimumApiVersioningRO(
    val android: PlatformConfig
) {
    @Serializable
    data class PlatformConfig(
        @SerialName("minimum_version") val minimumVersion: String,
        @SerialName("update_url") val updateUrl: String
    )

    /**
     * Copies both android fields unchanged; the version string's format is not checked here.
     */
    fun toMinimumApiVersioning(): MinimumApiVersioning = MinimumApiVersioning(
        android = MinimumApiVersioning.PlatformDetail(
            android.minimumVersion,
            android.updateUrl
        )
    )
}
