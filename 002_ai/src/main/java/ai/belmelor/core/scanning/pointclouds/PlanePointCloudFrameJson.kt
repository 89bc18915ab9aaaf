/*
 * Carries a world center point, a normal vector and a float extent list, serializable through
 * kotlinx.serialization.
 */
package ai.belmelor.core.scanning.pointclouds

import kotlinx.serialization.Serializable

@Serializable
data class PlanePointCloudFrameJson(
    val worldCenter: Point3,
    val normal: Point3,
    val extent: List<Float>
)
