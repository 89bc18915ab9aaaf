/*
 * Serializable request body holding a list of orders under "orders" and an optional "shipment_id".
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyCarrierOrderRequest(
    @SerialName("orders")
    val orders: List<MyCarrierOrder>,
    @SerialName("shipment_id")
    val shipmentId: String? = null
)
