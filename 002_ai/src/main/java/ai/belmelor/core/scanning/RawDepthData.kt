/*
 * Holds a buffer of 16-bit depth samples with its width and height, and compares and hashes by the
 * sample contents instead of the array reference. Shape carries just the dimensions.
 */
package ai.belmelor.core.scanning

data class RawDepthData(val buffer: ShortArray, val width: Int, val height: Int) {
    data class Shape(
        val width: Int,
        val height: Int,
    )

    val shape: Shape = Shape(width, height)

    // Compares the depth buffer by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RawDepthData) return false
        if (!buffer.contentEquals(other.buffer)) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    /**
     * Folds width and height into the buffer's content hash with factor 31, so instances equal
     * under equals get equal hashes.
     */
    override fun hashCode(): Int {
        var result = buffer.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
