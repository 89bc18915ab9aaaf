package ai.belmelor.core.scanning.renderer

import com.google.ar.core.Pose
import java.nio.FloatBuffer

/**
 * Contains geometry data for a single frame.
 */
data class GeometryFrameData(
    val points: FloatBuffer,
    val colors: FloatBuffer,
    val pose: Pose,
) {
  /**
   * Fills the first 16 elements of modelMatrix with the pose as a column-major 4x4 matrix.
   */
  fun getModelMatrix(modelMatrix: FloatArray?) {
    pose.toMatrix(modelMatrix, 0)
  }
}
