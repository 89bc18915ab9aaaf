/*
 * Wraps order reference ids, which its custom serializer reads and writes as a bare string list.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.Serializable

@Serializable(with = MyCarrierOrderResponseSerializer::class)
data class MyCarrierOrderResponse(
    val referenceIds: List<String> = emptyList()
) {
    // Helper method to get success message
    fun getMessage(): String {
        // Empty ids fall back to a generic message.
        return if (referenceIds.isNotEmpty()) {
            "Successfully created order(s): ${referenceIds.joinToString(", ")}"
        } else {
            "Order submitted successfully"
        }
    }
}
