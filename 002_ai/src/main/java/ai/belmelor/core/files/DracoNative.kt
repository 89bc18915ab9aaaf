package ai.belmelor.core.files

/**
 * JNI entry points of the `draco_bridge` native library.
 */
class DracoNative {
    /**
     * Construction throws UnsatisfiedLinkError if the library cannot load.
     */
    init {
        System.loadLibrary("draco_bridge")
    }

    external fun nativeEncodePointCloud(
        positions: FloatArray,
        colors: ByteArray,
        pointCount: Int,
        metadataText: String
    ): ByteArray

    external fun nativeDecodePointCloud(data: ByteArray): DracoPointCloudData
}
