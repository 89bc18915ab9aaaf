package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentScanVersionMetadata(
    val device_id: String,
    val device_type: String,
    val device_model: String,
    val device_brand: String,
    val app_version: String,
    val scanner_version: String,
    val depth_strategy: String,
    val reviewed: Boolean,
) {
    /**
     * Keys mirror the serialized field names; update both together when adding a field.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "device_id" to device_id,
        "device_type" to device_type,
        "device_model" to device_model,
        "device_brand" to device_brand,
        "app_version" to app_version,
        "scanner_version" to scanner_version,
        "depth_strategy" to depth_strategy,
        "reviewed" to reviewed,
    )
}
