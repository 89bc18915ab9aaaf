/*
 * Carries device and app build details for a shipment scan, serialized via kotlinx.serialization
 * or flattened to a map whose keys match the property names.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the snake_case property names unchanged as field keys.
 */
@Serializable
data class ShipmentScanVersionMetadata(
    val device_uuid: String,
    val device_os: String,
    val device_os_version: String,
    val device_manufacturer: String,
    val app_version: String,
    val app_version_name: String,
    val app_build_code: String,
    val keyboard_mode: Boolean,
) {
    /**
     * Builds a new map on each call, in declaration order; keyboard_mode stays a Boolean while all
     * other values are Strings.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "device_uuid" to device_uuid,
        "device_os" to device_os,
        "device_os_version" to device_os_version,
        "device_manufacturer" to device_manufacturer,
        "app_version" to app_version,
        "app_version_name" to app_version_name,
        "app_build_code" to app_build_code,
        "keyboard_mode" to keyboard_mode,
    )
}
