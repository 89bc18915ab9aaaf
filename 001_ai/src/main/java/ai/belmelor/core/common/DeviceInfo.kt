package ai.belmelor.core.common

/**
 * Static device metadata (model + manufacturer).
 */
interface DeviceInfo {
    /**
     * Both values are non-null, so callers need no null check.
     */
    val model: String
    val manufacturer: String
}
