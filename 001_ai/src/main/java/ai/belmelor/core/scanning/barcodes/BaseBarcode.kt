package ai.belmelor.core.scanning.barcodes

import ai.belmelor.core.scanning.pointclouds.Point3
import kotlin.time.Clock

/**
 * Barcode model with bounding box, optional 3D position and aggregated recognition data.
 */
data class BaseBarcode(
    val text: String = "",
    val type: BarcodeType = BarcodeType.Unknown,
    val boundingBox: BoundingBox = BoundingBox(0f, 0f, 0f, 0f),
    val position: Point3? = null,

    // Aggregation fields
    val maxConfidence: Float = 0f,
    val recognitionCount: Int? = null,

    // Symbology identifier
    // Defaults to empty string when symbology is not known
    val symbol: String = "",

    val timestamp: Long = Clock.System.now().toEpochMilliseconds()
) {
    /**
     * A null recognitionCount counts as zero, so a strong barcode needs both confidence of at
     * least 0.6 and two or more recognitions. For example, 0.9 with null is not strong.
     */
    val isStrong: Boolean
        get() = maxConfidence >= 0.6f && (recognitionCount ?: 0) >= 2

    fun hasValidPosition(): Boolean = position != null

    data class BoundingBox(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float
    ) {
        /**
         * For example, x=10 and width=20 give 20.
         */
        fun centerX(): Float = x + width / 2f
        fun centerY(): Float = y + height / 2f
    }

    /**
     * displayName is the value toString writes as "type".
     */
    enum class BarcodeType(val displayName: String) {
        PRONumber("PRO Number"),
        UPC("UPC"),
        Unknown("Unknown")
    }

    /**
     * Only text, type and bounding box are written here. Position, confidence, count, symbol and
     * timestamp are left out.
     */
    override fun toString(): String {
        // Manual JSON string construction (no external dependencies)
        val json = StringBuilder()
        json.append("{")

        // text field
        json.append("\"text\":\"${text.replace("\\", "\\\\").replace("\"", "\\\"")}\"")

        // type field
        json.append(",\"type\":\"${type.displayName}\"")

        // boundingBox object
        json.append(",\"boundingBox\":{")
        json.append("\"x\":${boundingBox.x},")
        json.append("\"y\":${boundingBox.y},")
        json.append("\"width\":${boundingBox.width},")
        json.append("\"height\":${boundingBox.height}")
        json.append("}")
        json.append("}")

        return json.toString()
    }
}
