/*
 * Declares the serializable status payload, mapping the snake_case JSON keys is_active, is_valid
 * and message onto properties.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyCarrierStatusResponse(
    @SerialName("is_active")
    val isActive: Boolean,
    @SerialName("is_valid")
    val isValid: Boolean,
    @SerialName("message")
    val message: String,
)
