/*
 * Defines the kotlinx.serialization model for a shipping-locations response: a list of locations
 * plus counts and a truncation flag, with each location carrying address fields and a one-line
 * display label.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The counts are decoded as given, and nothing here checks that returnedCount matches the list
 * size.
 */
@Serializable
data class MyCarrierShippingLocationsResponse(
    @SerialName("shippingLocations")
    val shippingLocations: List<ShippingLocation>,
    @SerialName("totalCount")
    val totalCount: Int,
    @SerialName("returnedCount")
    val returnedCount: Int,
    @SerialName("isTruncated")
    val isTruncated: Boolean,
) {
    /**
     * streetLine2 is the only nullable field, so only it accepts a JSON null.
     */
    @Serializable
    data class ShippingLocation(
        @SerialName("addressId")
        val addressId: Int,
        @SerialName("companyName")
        val companyName: String,
        @SerialName("streetLine1")
        val streetLine1: String,
        @SerialName("streetLine2")
        val streetLine2: String?,
        @SerialName("city")
        val city: String,
        @SerialName("stateCode")
        val stateCode: String,
        @SerialName("postalCode")
        val postalCode: String,
        @SerialName("country")
        val country: String,
        @SerialName("locationId")
        val locationId: String,
    ) {
        // Computed/display properties for convenience
        val label: String =
            "$city${if (stateCode.isNotEmpty()) ", $stateCode" else ""} ($country)"

        /**
         * The label is built once at construction and drops the state part when stateCode is
         * empty: Austin, TX, US gives "Austin, TX (US)", while Austin with no state and US gives
         * "Austin (US)".
         */
        override fun toString(): String = label
    }
}
