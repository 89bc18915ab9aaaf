/*
 * Builds the serializable MyCarrier quote request from pick-ticket data. The secondary constructor
 * wraps the origin location ID, copies each destination field into the destination stop, and
 * converts every handling unit into a single-commodity quote unit. It parses the unit's numeric
 * strings along the way and drops any unit that lacks usable dimensions.
 */
package ai.belmelor.core.mycarrier.models

import ai.belmelor.core.documents.models.HandlingUnit
import ai.belmelor.core.documents.models.PickTicketData
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyCarrierOrder(
    @SerialName("quoteReferenceID")
    val quoteReferenceID: String,
    @SerialName("originStop")
    val originStop: MyCarrierOriginStop,
    @SerialName("destinationStop")
    val destinationStop: MyCarrierDestinationStop,
    @SerialName("quoteUnits")
    val quoteUnits: List<MyCarrierQuoteUnit>
) {

    constructor(
        referenceId: String,
        originLocationId: String,
        handlingUnits: List<HandlingUnit>,
        destination: PickTicketData.DestinationDetails
    ) : this(
        quoteReferenceID = referenceId,
        originStop = MyCarrierOriginStop(locationID = originLocationId),
        destinationStop = MyCarrierDestinationStop(
            city = destination.city,
            companyName = destination.companyName,
            contactEmail = destination.contactEmail,
            contactFirstName = destination.contactFirstName,
            contactLastName = destination.contactLastName,
            contactPhone = destination.contactPhone,
            country = destination.country,
            locationType = destination.locationType,
            state = destination.state,
            streetLine1 = destination.streetLine1,
            streetLine2 = destination.streetLine2,
            zipCode = destination.zipCode
        ),
        quoteUnits = handlingUnits.mapNotNull { unit ->
            val height = unit.height?.toFloatOrNull()?.roundToInt() ?: return@mapNotNull null
            // If height, length or width is missing or not numeric, the whole unit is left out of
            // quoteUnits. Parsed values are rounded to the nearest integer, so "40.5" becomes 41.
            val length = unit.length?.toFloatOrNull()?.roundToInt() ?: return@mapNotNull null
            val width = unit.width?.toFloatOrNull()?.roundToInt() ?: return@mapNotNull null
            // Whole-number classes are sent without a fractional part
            val freightClass = unit.calculatedFreightClass?.let { estClass ->
                val freightClassFloat = estClass.toFloatOrNull() ?: return@let null
                // An unparseable class string gives a null class rather than dropping the unit.
                val freightClassInt = freightClassFloat.roundToInt()
                // The float's string form is compared with the rounded value's string form. For
                // "70", 70.0 matches "70.0", so "70" is sent. For "77.5", the rounded 78.0 does
                // not match, so "77.5" is sent.
                if (freightClassInt.toFloat().toString() == freightClassFloat.toString()) {
                    freightClassInt.toString()
                } else {
                    freightClassFloat.toString()
                }
            }
            // Weight is optional, so a missing or non-numeric weight leaves commodityWeight null
            // but keeps the unit.
            val weight = unit.weight?.toFloatOrNull()?.roundToInt()
            val count = unit.quantity ?: 1
            // Quantity defaults to 1, and the type defaults to "pallet" after lowercasing.
            val packageType = unit.type?.lowercase() ?: "pallet"

            // The longer side is always reported as length, so length 40 and width 48 become
            // length 48 and width 40. Units are always marked non-stackable.
            MyCarrierQuoteUnit(
                quoteCommodities = listOf(
                    MyCarrierQuoteCommodity(
                        commodityClass = freightClass,
                        null,
                        commodityWeight = weight
                    )
                ),
                unitHeight = height,
                unitLength = max(length, width),
                unitWidth = min(length, width),
                shippingUnitCount = count,
                shippingUnitType = packageType,
                unitStackable = false
            )
        },
    )

}
