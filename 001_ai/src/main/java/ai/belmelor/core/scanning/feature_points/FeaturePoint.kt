/*
 * Serializable feature point holding an id, a 3D position and a confidence; toPoint3 keeps only
 * the position.
 */
package ai.belmelor.core.scanning.feature_points

import ai.belmelor.core.scanning.pointclouds.Point3
import kotlinx.serialization.Serializable

@Serializable
data class FeaturePoint(
    val id: Int,
    val x: Float,
    val y: Float,
    val z: Float,
    val confidence: Float
) {
    fun toPoint3(): Point3 = Point3(x, y, z)
}
