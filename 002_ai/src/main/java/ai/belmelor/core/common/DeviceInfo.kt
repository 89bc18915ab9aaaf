/*
 * Describes the identifying details of the device the app runs on.
 */
package ai.belmelor.core.common

interface DeviceInfo {
    val id: String
    val model: String
    val manufacturer: String
}
