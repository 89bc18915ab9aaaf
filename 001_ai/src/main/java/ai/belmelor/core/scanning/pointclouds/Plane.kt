package ai.belmelor.core.scanning.pointclouds

import android.util.Log
import com.google.ar.core.Pose
import com.google.ar.core.Plane as ARPlane
import kotlinx.serialization.Serializable

/**
 * A plane described by its center, normal and extent.
 * Used to classify points relative to the plane's area and height.
 */
@Serializable
data class Plane(val center: Point3, val normal: Point3, val extent: Point3) {

    /**
     * Constructor for Plane from an ARPlane.
     * We'll assume all planes are horizontal, though.
     */
    constructor(arPlane: ARPlane) : this(
        center = Point3(
            x = arPlane.centerPose.translation[0],
            y = arPlane.centerPose.translation[1],
            z = arPlane.centerPose.translation[2]
        ),
        normal = getNormalFromPose(arPlane.centerPose),
        extent = Point3(
            x = arPlane.extentX,
            y = 0.01f, // Assume the plane is ~1cm thick
            z = arPlane.extentZ
        )
    ) {
        Log.d("Plane", "Created plane: center=$center, extent=(${arPlane.extentX}, ${arPlane.extentZ}), type=${arPlane.type}")
    }

    /**
     * Checks if a given point is within the plane's x-z boundaries.
     *
     * @param point The point to check.
     * @return `true` if the point is within bounds, `false` otherwise.
     */
    fun isPointWithinXZArea(point: Point3): Boolean {
        // Extent is the full size, so bounds are center ± half; center.x = 1 with extent.x = 2
        // gives x in [0, 2].
        val halfWidth = extent.x / 2.0f
        val halfLength = extent.z / 2.0f
        // Bounds are inclusive and compared in world x and z, so the area is axis-aligned whatever
        // the pose's rotation.
        return (point.x >= (center.x - halfWidth)) && (point.x <= (center.x + halfWidth)) &&
                (point.z >= (center.z - halfLength)) && (point.z <= (center.z + halfLength))
    }

    /**
     * Checks whether the point lies above the plane,
     * within the bounds of the plane and vertically above
     * the center of the plane
     */
    fun isPointAbove(point: Point3): Boolean {
        val isWithinXZArea = isPointWithinXZArea(point)
        // Compares world y only, not the normal; a point at exactly center height is not above.
        return isWithinXZArea && point.y > center.y
    }

    /**
     * Checks whether the point lies within the bounds of the plane
     * and below a height of 18 cm above the plane's center.
     *
     * @param point The point to check
     * @return `true` if the point lies below.
     */
    fun isPointBelow(point: Point3): Boolean {
        val isWithinXZArea = isPointWithinXZArea(point)
        // This overlaps isPointAbove: a point 0.1 above the center is both above and below.
        return isWithinXZArea && point.y < (center.y + 0.18f)
    }

    companion object {
        /**
         * Helper to get a normal vector from a Pose.
         * The normal is the Y-axis of the pose's transformed space.
         */
        private fun getNormalFromPose(pose: Pose): Point3 {
            // For an ARCore plane, the center pose's Y axis is the plane normal.
            val normalArray = pose.yAxis
            return Point3(normalArray[0], normalArray[1], normalArray[2])
        }
    }
}
