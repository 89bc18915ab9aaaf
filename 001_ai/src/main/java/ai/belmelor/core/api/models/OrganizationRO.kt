/*
 * Serializable record of one organization, with optional free-form JSON metadata.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only metadata may be null, and no field has a default value.
 */
@Serializable
data class OrganizationRO(
    val id: String,
    val name: String,
    val tier: String,
    val verified: Boolean,
    val archived: Boolean,
    val metadata: JsonObject?,
)
