/*
 * Models one shipping unit of a quote for kotlinx.serialization, with JSON keys that match the
 * property names.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as null or an empty commodity list; sizes and
 * counts stay unparsed strings.
 */
@Serializable
data class QuoteUnit(
    @SerialName("unitWidth")
    val unitWidth: String? = null,
    @SerialName("unitHeight")
    val unitHeight: String? = null,
    @SerialName("unitLength")
    val unitLength: String? = null,
    @SerialName("unitStackable")
    val unitStackable: String? = null,
    @SerialName("quoteCommodities")
    val quoteCommodities: List<QuoteCommodity> = emptyList(),
    @SerialName("shippingUnitType")
    val shippingUnitType: String? = null,
    @SerialName("shippingUnitCount")
    val shippingUnitCount: String? = null,
)
