package ai.belmelor.core.documents.models

import ai.belmelor.core.shipments.models.ParsedDocument
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Strings default to "" and the other fields to null or an empty list, so a default-constructed
 * instance contributes nothing to a merge.
 */
data class PickTicketData(
    val referenceId: String = "",
    val originLocationId: String = "",
    val proNumber: String? = null,
    val bolNumber: String? = null,
    val carrierName: String? = null,
    val totalWeight: Float? = null,
    val totalHandlingPieces: Float? = null,
    val destination: DestinationDetails = DestinationDetails(),
    val handlingUnits: List<HandlingUnit> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null
) {
    /**
     * A string counts as missing only when it is exactly empty, so a value of " " is kept. A
     * nullable field counts as missing only when it is null. Handling units are taken whole from
     * emptyData when this list is empty and are never combined item by item. For example, if
     * proNumber is null here and "P1" in emptyData, the result has "P1".
     */
    fun fillEmptyFieldsWith(emptyData: PickTicketData): PickTicketData {
        return PickTicketData(
            referenceId = referenceId.ifEmpty { emptyData.referenceId },
            originLocationId = originLocationId.ifEmpty { emptyData.originLocationId },
            proNumber = proNumber ?: emptyData.proNumber,
            bolNumber = bolNumber ?: emptyData.bolNumber,
            carrierName = carrierName ?: emptyData.carrierName,
            totalWeight = totalWeight ?: emptyData.totalWeight,
            totalHandlingPieces = totalHandlingPieces ?: emptyData.totalHandlingPieces,
            destination = destination.fillEmptyFieldsWith(emptyData.destination),
            handlingUnits = handlingUnits.ifEmpty { emptyData.handlingUnits },
            createdAt = createdAt ?: emptyData.createdAt,
            updatedAt = updatedAt ?: emptyData.updatedAt
        )
    }

    /**
     * Every field is a non-null string defaulting to "", so callers test for content with isEmpty
     * or isNotBlank rather than null checks.
     */
    data class DestinationDetails(
        val city: String = "",
        val country: String = "",
        val companyName: String = "",
        val contactEmail: String = "",
        val contactFirstName: String = "",
        val contactLastName: String = "",
        val contactPhone: String = "",
        val state: String = "",
        val streetLine1: String = "",
        val streetLine2: String = "",
        val zipCode: String = "",
        val locationType: String = ""
    ) {
        /**
         * Joins the non-blank parts with ", ", with a space before the zip code. For example,
         * streetLine1 "1 Main", an empty streetLine2, city "Austin", state "TX" and zip "78701"
         * give "1 Main, Austin, TX 78701".
         */
        val fullAddress: String
            get() = buildString {
                if (streetLine1.isNotBlank()) append(streetLine1)
                if (streetLine2.isNotBlank()) {
                    // The separator is written only when something precedes it, so the result
                    // never starts with a comma.
                    if (isNotEmpty()) append(", ")
                    append(streetLine2)
                }
                if (city.isNotBlank() || state.isNotBlank() || zipCode.isNotBlank()) {
                    if (isNotEmpty()) append(", ")
                    append(city)
                    if (state.isNotBlank()) {
                        // This keeps the output from having a comma right after an empty city, so
                        // a state alone appears without a separator in front of it.
                        if (city.isNotBlank()) append(", ")
                        append(state)
                    }
                    if (zipCode.isNotBlank()) {
                        append(" ")
                        append(zipCode)
                    }
                }
            }

        /**
         * "Ann" and "Lee" give "Ann Lee". Only one non-blank name gives that name alone, and two
         * blank names give "".
         */
        val contactFullName: String
            get() = buildString {
                if (contactFirstName.isNotBlank()) append(contactFirstName)
                if (contactLastName.isNotBlank()) {
                    if (isNotEmpty()) append(" ")
                    append(contactLastName)
                }
            }

        /**
         * Uses the same emptiness rule as the outer merge: an empty field takes the emptyData
         * value, and any non-empty field, even whitespace, is kept.
         */
        fun fillEmptyFieldsWith(emptyData: DestinationDetails): DestinationDetails {
            return DestinationDetails(
                city = city.ifEmpty { emptyData.city },
                country = country.ifEmpty { emptyData.country },
                companyName = companyName.ifEmpty { emptyData.companyName },
                contactEmail = contactEmail.ifEmpty { emptyData.contactEmail },
                contactFirstName = contactFirstName.ifEmpty { emptyData.contactFirstName },
                contactLastName = contactLastName.ifEmpty { emptyData.contactLastName },
                contactPhone = contactPhone.ifEmpty { emptyData.contactPhone },
                state = state.ifEmpty { emptyData.state },
                streetLine1 = streetLine1.ifEmpty { emptyData.streetLine1 },
                streetLine2 = streetLine2.ifEmpty { emptyData.streetLine2 },
                zipCode = zipCode.ifEmpty { emptyData.zipCode },
                locationType = locationType.ifEmpty { emptyData.locationType }
            )
        }

        /**
         * The arguments bind by position, so this order must follow the constructor's parameter
         * order. All of them are strings, so a mismatch would still compile and would swap values
         * silently.
         */
        fun toParsedDocumentDestination(): ParsedDocument.Destination {
            return ParsedDocument.Destination(
                city,
                country,
                companyName,
                contactEmail,
                contactFirstName,
                contactLastName,
                contactPhone,
                state,
                streetLine1,
                streetLine2,
                zipCode,
                locationType
            )
        }
    }

    /** Builds the JSON payload for the document data. */
    fun toDocumentDataJson(): JsonObject {
        return buildJsonObject {
            put("reference_id", referenceId)
            // The reference id is written twice, once as the reference and once as the title.
            put("title", referenceId)
            // Null optional fields are left out of the object entirely rather than written as JSON
            // null.
            proNumber?.let { put("pro_number", it) }
            bolNumber?.let { put("bol_number", it) }
            carrierName?.let { put("carrier_name", it) }
            totalWeight?.let { put("total_weight", it) }

            // The destination object is always present with all twelve keys, and empty strings are
            // written as they are.
            put("destination", buildJsonObject {
                put("city", destination.city)
                put("state", destination.state)
                put("zip_code", destination.zipCode)
                put("street_line_1", destination.streetLine1)
                put("street_line_2", destination.streetLine2)
                put("company_name", destination.companyName)
                put("contact_first_name", destination.contactFirstName)
                put("contact_last_name", destination.contactLastName)
                put("contact_email", destination.contactEmail)
                put("contact_phone", destination.contactPhone)
                put("country", destination.country)
                put("location_type", destination.locationType)
            })

            // When there are no handling units, the handling_units key is left out instead of
            // being written as an empty array.
            if (handlingUnits.isNotEmpty()) {
                put("handling_units", buildJsonArray {
                    handlingUnits.forEach { hu ->
                        add(buildJsonObject {
                            // The id is always written for each unit, and every other unit
                            // attribute is written only when it is non-null.
                            put("id", hu.id)
                            hu.weight?.let { put("weight", it) }
                            hu.type?.let { put("type", it) }
                            hu.height?.let { put("height", it) }
                            hu.length?.let { put("length", it) }
                            hu.width?.let { put("width", it) }
                            hu.freightClass?.let { put("freight_class", it) }
                            hu.description?.let { put("description", it) }
                            hu.quantity?.let { put("quantity", it) }
                            hu.imageUrl?.let { put("image_url", it) }
                        })
                    }
                })
            }
        }
    }
}
