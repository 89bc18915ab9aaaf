/*
 * Models one shipping unit of a quote as serializable data: its commodities, integer dimensions,
 * and how many such units ship.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing count, type or stackable key takes its default: one unstackable pallet.
 */
@Serializable
data class MyCarrierQuoteUnit(
    @SerialName("quoteCommodities")
    val quoteCommodities: List<MyCarrierQuoteCommodity>,
    @SerialName("unitHeight")
    val unitHeight: Int,
    @SerialName("unitLength")
    val unitLength: Int,
    @SerialName("unitWidth")
    val unitWidth: Int,
    @SerialName("shippingUnitCount")
    val shippingUnitCount: Int = 1,
    @SerialName("shippingUnitType")
    val shippingUnitType: String = "pallet",
    @SerialName("unitStackable")
    val unitStackable: Boolean = false
)
