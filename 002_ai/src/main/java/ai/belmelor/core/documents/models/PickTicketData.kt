/*
 * Holds a pick ticket's fields as an immutable value and uses them in three ways: merging with a
 * second instance, formatting the destination's address and contact name for display, and writing
 * a snake_case JsonObject. The merge recurses from the ticket into its DestinationDetails, so one
 * call fills both levels, and it returns a new instance that leaves both inputs unchanged. It
 * treats empty strings and nulls as absent, but ifEmpty checks for empty, not blank, so a
 * whitespace-only value is kept. The JSON writer, in contrast, omits only nulls.
 */
package ai.belmelor.core.documents.models

import ai.belmelor.core.shipments.models.ParsedDocument
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Strongly-typed representation of a pick ticket's data: reference and shipping
 * numbers, carrier, totals, destination, handling units and timestamps.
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
    val updatedAt: String? = null,
) {
    /** Fill empty or missing fields from [emptyData]. */
    fun fillEmptyFieldsWith(emptyData: PickTicketData): PickTicketData = PickTicketData(
        referenceId = referenceId.ifEmpty { emptyData.referenceId },
        originLocationId = originLocationId.ifEmpty { emptyData.originLocationId },
        proNumber = proNumber?.takeIf { it.isNotEmpty() } ?: emptyData.proNumber,
        bolNumber = bolNumber?.takeIf { it.isNotEmpty() } ?: emptyData.bolNumber,
        carrierName = carrierName?.takeIf { it.isNotEmpty() } ?: emptyData.carrierName,
        totalWeight = totalWeight ?: emptyData.totalWeight,
        totalHandlingPieces = totalHandlingPieces ?: emptyData.totalHandlingPieces,
        destination = destination.fillEmptyFieldsWith(emptyData.destination),
        handlingUnits = handlingUnits.ifEmpty { emptyData.handlingUnits },
        createdAt = createdAt ?: emptyData.createdAt,
        updatedAt = updatedAt ?: emptyData.updatedAt,
    )

    // ── DestinationDetails ─────────────────────────────────────────────────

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
        val locationType: String = "",
    ) {
        /** "streetLine1, streetLine2, city, state zipCode" */
        val fullAddress: String
            get() = buildString {
                // A separator is added only when the buffer already holds text, so blank parts
                // never leave a leading or doubled comma. For example, streetLine1 "1 Main St", a
                // blank streetLine2, city "Austin", state "TX" and zipCode "78701" give "1 Main
                // St, Austin, TX 78701".
                if (streetLine1.isNotBlank()) append(streetLine1)
                if (streetLine2.isNotBlank()) { if (isNotEmpty()) append(", "); append(streetLine2) }
                // The city, state and zip group is written if any one of them is non-blank. City
                // is appended as it stands, and the comma before state appears only when city is
                // non-blank, so state "TX" with no city or zip yields just "TX".
                if (city.isNotBlank() || state.isNotBlank() || zipCode.isNotBlank()) {
                    if (isNotEmpty()) append(", ")
                    append(city)
                    if (state.isNotBlank()) { if (city.isNotBlank()) append(", "); append(state) }
                    // The zip is joined with a single space, not a comma.
                    if (zipCode.isNotBlank()) { append(" "); append(zipCode) }
                }
            }

        /** "contactFirstName contactLastName" */
        val contactFullName: String
            get() = buildString {
                if (contactFirstName.isNotBlank()) append(contactFirstName)
                // The space is added only if a first name was written, so a lone last name has no
                // leading space; whitespace-only names count as blank and are dropped.
                if (contactLastName.isNotBlank()) { if (isNotEmpty()) append(" "); append(contactLastName) }
            }

        /** Fill empty fields from [emptyData]. */
        fun fillEmptyFieldsWith(emptyData: DestinationDetails): DestinationDetails = copy(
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
            locationType = locationType.ifEmpty { emptyData.locationType },
        )

        // Values are copied unchanged.
        fun toParsedDocumentDestination(): ParsedDocument.Destination = ParsedDocument.Destination(
            city = city,
            country = country,
            companyName = companyName,
            contactEmail = contactEmail,
            contactFirstName = contactFirstName,
            contactLastName = contactLastName,
            contactPhone = contactPhone,
            state = state,
            streetLine1 = streetLine1,
            streetLine2 = streetLine2,
            zipCode = zipCode,
            locationType = locationType,
        )
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /**
     * Build the document data JsonObject with snake_case keys.
     * Null optional fields are omitted; handling units only when present.
     */
    fun toDocumentDataJson(): JsonObject = buildJsonObject {
        // Both reference_id and title carry referenceId and are always written, even when it is
        // empty; totalHandlingPieces, createdAt and updatedAt get no key in this object.
        put("reference_id", referenceId)
        put("title", referenceId)
        proNumber?.let { put("pro_number", it) }
        bolNumber?.let { put("bol_number", it) }
        carrierName?.let { put("carrier_name", it) }
        totalWeight?.let { put("total_weight", it) }
        // The destination object is always written with all twelve keys; its fields are non-null
        // strings, so missing values appear as empty strings rather than being left out.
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
        // With no units, the handling_units key is left out entirely rather than written as an
        // empty array.
        if (handlingUnits.isNotEmpty()) {
            put("handling_units", buildJsonArray {
                handlingUnits.forEach { hu ->
                    add(buildJsonObject {
                        // Only id is written unconditionally; every other unit field gets its key
                        // only when non-null, so units in the same array can carry different sets
                        // of keys.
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
