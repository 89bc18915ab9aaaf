/*
 * Holds a decoded Draco point cloud: flat position and color arrays plus optional metadata text.
 */
package ai.belmelor.core.files

data class DracoPointCloudData(
    val positions: FloatArray,
    val colors: ByteArray,
    val pointCount: Int,
    val metadataText: String?,
)
