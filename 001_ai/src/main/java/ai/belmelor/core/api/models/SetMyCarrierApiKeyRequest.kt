/*
 * Serializable request body holding a carrier API key and an optional origin location id.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON field names come from the SerialName annotations, not the Kotlin property names.
 */
@Serializable
data class SetMyCarrierApiKeyRequest(
    @SerialName("mycarrier_key") val mycarrierKey: String,
    @SerialName("origin_location_id") val originLocationId: String?,
)
