/*
 * Holds a box as the minimum and maximum coordinate on each axis.
 */
package ai.belmelor.core.scanning.pointclouds

data class Bounds(
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
    val minZ: Float,
    val maxZ: Float
)
