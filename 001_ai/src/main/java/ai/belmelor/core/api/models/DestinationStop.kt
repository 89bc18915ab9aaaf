package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

/**
 * Destination stop read from a pick ticket by document processing; any field may be missing.
 */
@Serializable
data class DestinationStop(
    val city: String? = null,
    val companyName: String? = null,
    val contactEmail: String? = null,
    val contactFirstName: String? = null,
    val contactLastName: String? = null,
    val contactPhone: String? = null,
    val state: String? = null,
    val streetLine1: String? = null,
    val streetLine2: String? = null,
    val zip: String? = null
)
