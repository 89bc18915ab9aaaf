/*
 * Holds one serializable point-cloud vertex, a position plus RGBA channels that default to 1.0,
 * and can drop the color to give a Point3.
 */
package ai.belmelor.core.scanning.pointclouds

import kotlinx.serialization.Serializable

@Serializable
data class PointCloudVertex(
    val x: Float,
    val y: Float,
    val z: Float,
    val r: Float = 1.0f,
    val g: Float = 1.0f,
    val b: Float = 1.0f,
    val a: Float = 1.0f,
) {
    /**
     * Puts the vertex at the origin with every channel at 1.0.
     */
    constructor() : this(0.0f, 0.0f, 0.0f)

    constructor(x: Float, y: Float, z: Float) : this(x, y, z, 1.0f, 1.0f, 1.0f, 1.0f)

    constructor(x: Float, y: Float, z: Float, r: Float, g: Float, b: Float) : this(x, y, z, r, g, b, 1.0f)

    fun toVector3(): Point3 {
        return Point3(x, y, z)
    }
}
