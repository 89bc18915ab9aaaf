/*
 * Defines a serializable record of one scanned barcode, with JSON keys fixed by SerialName. It is
 * built either field by field or from a BaseBarcode plus a scan id. That constructor stamps
 * created_at with the current time and flattens position into an x, y, z array, or an empty array
 * when there is none.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any key.
 */
@Serializable
data class BarcodeItemRO(
    @SerialName("text")
    val text: String = "",
    @SerialName("type")
    val type: String = "",
    @SerialName("scan_id")
    val scan_id: String = "",
    @SerialName("max_confidence")
    val max_confidence: Float = 0f,
    @SerialName("recognition_count")
    val recognition_count: Int? = null,
    @SerialName("symbol")
    val symbol: String? = null,
    @SerialName("created_at")
    val created_at: String? = null,
    @SerialName("position")
    val position: Array<Float> = emptyArray()
) {
    /**
     * Constructs from BaseBarcode and scanId
     */
    constructor(barcodeData: BaseBarcode, scanId: String) : this(
        text = barcodeData.text,
        type = barcodeData.type.displayName,
        scan_id = scanId,
        max_confidence = barcodeData.maxConfidence,
        recognition_count = barcodeData.recognitionCount,
        symbol = barcodeData.symbol,
        created_at = Clock.System.now().toString(),
        position = barcodeData.position?.let { arrayOf(it.x, it.y, it.z) } ?: emptyArray()
    )

    // Compares position by content rather than by array identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BarcodeItemRO

        if (max_confidence != other.max_confidence) return false
        if (recognition_count != other.recognition_count) return false
        if (text != other.text) return false
        if (type != other.type) return false
        if (scan_id != other.scan_id) return false
        if (symbol != other.symbol) return false
        // created_at takes part, so two records built from the same barcode at different instants
        // are unequal.
        if (created_at != other.created_at) return false
        // Arrays are compared element by element, so [1f, 2f, 3f] equals a separate array holding
        // the same values.
        if (!position.contentEquals(other.position)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = max_confidence.hashCode()
        // A null count adds 0, the same as a count of 0.
        result = 31 * result + (recognition_count ?: 0)
        result = 31 * result + text.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + scan_id.hashCode()
        result = 31 * result + (symbol?.hashCode() ?: 0)
        result = 31 * result + (created_at?.hashCode() ?: 0)
        // contentHashCode matches contentEquals, so records with equal positions hash alike in
        // sets and maps.
        result = 31 * result + position.contentHashCode()
        return result
    }
}
