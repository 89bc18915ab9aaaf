/*
 * Holds the device, app and scanner details of a scan version, serialized with snake_case field
 * names, and can return them as a plain map.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShipmentScanVersionMetadata(
    @SerialName("device_type")
    val device_type: String,
    @SerialName("device_model")
    val device_model: String,
    @SerialName("device_brand")
    val device_brand: String,
    @SerialName("app_version")
    val app_version: String,
    @SerialName("scanner_version")
    val scanner_version: String,
    @SerialName("depth_strategy")
    val depth_strategy: String,
    @SerialName("reviewed")
    val reviewed: Boolean
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "device_type" to device_type,
            "device_model" to device_model,
            "device_brand" to device_brand,
            "app_version" to app_version,
            "scanner_version" to scanner_version,
            "depth_strategy" to depth_strategy,
            "reviewed" to reviewed
        )
    }
}
