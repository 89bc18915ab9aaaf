package ai.belmelor.core.shipments.models

/**
 * Every field has a default, so an instance builds with no arguments; text fields default to
 * empty, the rest to null.
 */
data class Shipment(
    val id: String = "",
    val title: String = "",
    val created_by_id: String = "",
    val created_at: String = "",
    val updated_at: String? = null,
    val archived: String? = null,
    val barcodes: Map<String, List<Barcode>>? = null,
    val organization_id: String? = null,
    val status: String? = null,
    val description: String? = null,
    val metadata: Map<String, Any?>? = null
) {
    /** Pick ticket job id read from metadata.
     *  Null when the key is missing or its value is not a string. */
    val pickTicketJobId: String?
        get() = metadata?.get("pick_ticket_job_id") as? String
}
