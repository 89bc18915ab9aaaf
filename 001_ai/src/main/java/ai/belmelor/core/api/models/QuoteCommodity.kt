/*
 * Holds one quote commodity's class, weight and description; any field missing during
 * deserialization becomes null.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class QuoteCommodity(
    val commodityClass: String? = null,
    val commodityWeight: Float? = null,
    val commodityDescription: String? = null,
)
