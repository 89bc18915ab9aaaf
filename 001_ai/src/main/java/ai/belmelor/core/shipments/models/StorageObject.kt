package ai.belmelor.core.shipments.models

/**
 * A stored object's key and its URL.
 */
data class StorageObject(
    val key: String,
    val url: String
)
