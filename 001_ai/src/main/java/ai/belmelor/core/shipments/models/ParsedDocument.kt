/*
 * Carries what was extracted from one shipment scan: three required IDs plus nullable document
 * fields, where null means the value is absent.
 */
package ai.belmelor.core.shipments.models

data class ParsedDocument(
    val jobId: String,
    val shipmentId: String,
    val shipmentScanId: String,
    val bolNumber: String?,
    val proNumber: String?,
    val carrierName: String?,
    val destination: Destination?,
    val totalWeight: Float?,
    val totalHandlingPieces: Float?,
) {
    /**
     * Address fields default to empty strings rather than null, so a partially known destination
     * can be built without null checks.
     */
    data class Destination(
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
    )
}
