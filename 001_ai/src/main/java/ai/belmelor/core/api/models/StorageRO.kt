/*
 * Serializable key–URL pair whose JSON field names equal the property names.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class StorageRO(
    val key: String,
    val url: String
)
