/*
 * Describes one commodity in a quote as serializable data: class, description and whole-number
 * weight, each mapped to a JSON key of the same name.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input that lacks any of these keys still decodes.
 */
@Serializable
data class MyCarrierQuoteCommodity(
    @SerialName("commodityClass")
    val commodityClass: String? = null,
    @SerialName("commodityDescription")
    val commodityDescription: String? = null,
    @SerialName("commodityWeight")
    val commodityWeight: Int? = null
)
