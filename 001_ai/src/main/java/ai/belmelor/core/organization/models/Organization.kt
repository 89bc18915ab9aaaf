package ai.belmelor.core.organization.models

/**
 * Represents an organization.
 *
 * @property id The unique identifier of the organization.
 * @property name The name of the organization.
 * @property tier The subscription tier of the organization.
 * @property verified Indicates whether the organization has been verified.
 * @property archived Indicates whether the organization has been archived.
 * @property metadata Additional key-value metadata associated with the organization.
 */
data class Organization(
    val id: String,
    val name: String,
    val tier: String,
    val verified: Boolean,
    val archived: Boolean,
    val metadata: Map<String, Any>? = null
)
