/*
 * Serializable record of one captured frame: its feature points, sequence index, timestamp and
 * pose as a positioned quaternion.
 */
package ai.belmelor.core.scanning.feature_points

import ai.belmelor.core.scanning.pointclouds.Matrix4x4
import kotlinx.serialization.Serializable

@Serializable
data class FeaturePointFrame(
    val points: List<FeaturePoint>,
    val index: Int,
    val timestamp: Long,
    val pose: Matrix4x4.PositionedQuaternion
)
