/*
 * Holds one barcode record from a shipment scan, with a default for every field, and converts it
 * into the scanning layer's BaseBarcode.
 */
package ai.belmelor.core.shipments.models

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3

data class Barcode(
    val text: String = "",
    val type: String = "",
    val scan_id: String = "",
    val max_confidence: Float = 0.0f,
    val recognition_count: Int? = null,
    val symbol: String? = null,
    val created_at: String? = null,
    val position: Array<Float> = arrayOf()
) {
    /**
     * BarcodeType.valueOf throws IllegalArgumentException unless type exactly matches a constant
     * name. A position of exactly three values, such as [1f, 2f, 3f], becomes Point3(1, 2, 3); any
     * other size becomes null. A null symbol becomes an empty string.
     */
    fun toBaseBarcode(): BaseBarcode {
        return BaseBarcode(
            text = this.text,
            type = BaseBarcode.BarcodeType.valueOf(this.type),
            position = if (this.position.size == 3)
                Point3(
                    x = this.position[0],
                    y = this.position[1],
                    z = this.position[2]
                )
            else null,
            maxConfidence = this.max_confidence,
            recognitionCount = this.recognition_count,
            symbol = this.symbol ?: ""
        )
    }
}
