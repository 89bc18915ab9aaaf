/*
 * Immutable record of an organization's identity, tier, verification and archive flags, plus
 * optional metadata.
 */
package ai.belmelor.core.organization

data class Organization(
    val id: String,
    val name: String,
    val tier: String,
    val verified: Boolean,
    val archived: Boolean,
    val metadata: Map<String, Any>? = null
)
