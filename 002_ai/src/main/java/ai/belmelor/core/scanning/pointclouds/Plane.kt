/*
 * Holds a serializable plane as center, normal and extent points. It tests whether a point lies
 * over the plane's axis-aligned XZ rectangle, and whether it is above or below the plane's center
 * height.
 */
package ai.belmelor.core.scanning.pointclouds

import kotlinx.serialization.Serializable

@Serializable
data class Plane(
    val center: Point3,
    val normal: Point3,
    val extent: Point3
    ) {
    /**
     * Bounds are inclusive, center plus or minus half the extent. For example, center.x 1 with
     * extent.x 2 gives the range 0 to 2. The normal is not used, so tilt is ignored.
     */
    fun isPointWithinXZArea(point: Point3) : Boolean {
        val minX = center.x - extent.x / 2.0f
        val maxX = center.x + extent.x / 2.0f

        val minZ = center.z - extent.z / 2.0f
        val maxZ = center.z + extent.z / 2.0f


        return (point.x >= minX && point.x <= maxX &&
                point.z >= minZ && point.z <= maxZ)
    }

    fun isPointAbove(point: Point3) : Boolean {
        return isPointWithinXZArea(point) && point.y > center.y
    }

    fun isPointBelow(point: Point3) : Boolean {
        // The 0.180 margin means a point less than 0.18 above the center counts as below. Such a
        // point is also above.
        return isPointWithinXZArea(point) && point.y < center.y + 0.180f
    }

    /**
     * This empty companion is where PlaneExtensions attaches its builders.
     */
    companion object
}
