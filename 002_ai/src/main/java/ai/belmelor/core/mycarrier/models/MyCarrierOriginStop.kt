/*
 * Serializable origin stop identified by a single required "locationID" field.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyCarrierOriginStop(
    @SerialName("locationID")
    val locationID: String
)
