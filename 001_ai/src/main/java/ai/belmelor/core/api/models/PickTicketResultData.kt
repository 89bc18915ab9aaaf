/*
 * Holds a serialized pick-ticket result whose fields all default to null when absent, and converts
 * it into the documents-side PickTicketData model. Text fields are normalized to empty strings,
 * while numbers and identifiers pass through unchanged.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.documents.models.HandlingUnit
import ai.belmelor.core.documents.models.PickTicketData
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PickTicketResultData (
    @SerialName("destinationStop") val destinationStop: DestinationStop? = null,
    @SerialName("quoteReferenceID") val quoteReferenceID: String? = null,
    @SerialName("proNumber") val proNumber: String? = null,
    @SerialName("bolNumber") val bolNumber: String? = null,
    @SerialName("carrierName") val carrierName: String? = null,
    @SerialName("totalWeight") val totalWeight: Float? = null,
    @SerialName("totalHandlingPieces") val totalHandlingPieces: Float? = null

) {
    /**
     * Builds a new PickTicketData on each call and does not modify this object.
     */
    fun toPickTicketData(): PickTicketData {

        // A missing destinationStop falls back to DestinationDetails' own defaults. A present one
        // has each null field replaced by an empty string, with zip mapped to zipCode.
        val destination =
            destinationStop?.let {
                PickTicketData.DestinationDetails(
                    city = it.city ?: "",
                    companyName = it.companyName ?: "",
                    contactEmail = it.contactEmail ?: "",
                    contactFirstName = it.contactFirstName ?: "",
                    contactLastName = it.contactLastName ?: "",
                    contactPhone = it.contactPhone ?: "",
                    state = it.state ?: "",
                    streetLine1 = it.streetLine1 ?: "",
                    streetLine2 = it.streetLine2 ?: "",
                    zipCode = it.zip ?: "")
            } ?: PickTicketData.DestinationDetails()

        // The second positional argument is always empty. Each call adds one handling unit with a
        // freshly generated time-ordered UUID, so two conversions of the same result get different
        // unit ids.
        return PickTicketData(
            quoteReferenceID ?: "",
            "",
            proNumber = proNumber,
            bolNumber = bolNumber,
            carrierName = carrierName,
            totalWeight = totalWeight,
            totalHandlingPieces = totalHandlingPieces,
            destination = destination,
            handlingUnits = listOf(HandlingUnit(id = Uuid.generateV7().toString())))
    }
}
