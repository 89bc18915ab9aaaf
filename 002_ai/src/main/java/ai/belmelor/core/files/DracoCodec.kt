/*
 * Checks point-cloud array sizes, then hands encoding and decoding to a single shared DracoNative
 * instance.
 */
package ai.belmelor.core.files

/**
 * Thin wrapper around [DracoNative]
 */
object DracoCodec {

    private val dracoNative = DracoNative()

    fun encodePointCloud(positions: FloatArray, colors: ByteArray, pointCount: Int, metadataText: String): ByteArray {
        // Three floats per point, for example pointCount 2 needs 6 floats.
        require(positions.size == pointCount * 3) {
            "positions must have pointCount * 3 floats (${pointCount * 3}), had ${positions.size}"
        }
        // Four color bytes per point, for example pointCount 2 needs 8 bytes.
        require(colors.size == pointCount * 4) {
            "colors must have pointCount * 4 bytes (${pointCount * 4}), had ${colors.size}"
        }
        return dracoNative.nativeEncodePointCloud(positions, colors, pointCount, metadataText)
    }

    /**
     * The bytes go to the native decoder without any checks here.
     */
    fun decodePointCloud(bytes: ByteArray): DracoPointCloudData = dracoNative.nativeDecodePointCloud(bytes)
}
