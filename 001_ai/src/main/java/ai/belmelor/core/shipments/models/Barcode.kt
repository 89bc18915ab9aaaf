/*
 * Holds a barcode's text, type and scan data; every field defaults to empty, zero or null.
 */
package ai.belmelor.core.shipments.models

data class Barcode(
    val text: String = "",
    val type: String = "",
    val scan_id: String = "",
    val max_confidence: Float = 0.0f,
    val recognition_count: Int? = null,
    val symbol: String? = null,
    val created_at: String? = null,
    val position: Array<Float> = arrayOf()
)
