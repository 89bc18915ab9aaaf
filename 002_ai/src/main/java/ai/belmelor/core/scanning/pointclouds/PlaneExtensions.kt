/*
 * Converts an ARCore plane into Plane. The center comes from the center pose translation and the
 * normal from that pose's Y axis. The extent uses the ARCore X and Z extents with a fixed thin Y.
 */
package ai.belmelor.core.scanning.pointclouds

import com.google.ar.core.Pose
import com.google.ar.core.Plane as ArPlane

/**
 * Declared as an operator invoke on the companion, so callers can write Plane(arPlane).
 */
operator fun Plane.Companion.invoke(
   arPlane : ArPlane
) : Plane {
    return Plane(
        Point3(arPlane.centerPose.translation[0], arPlane.centerPose.translation[1], arPlane.centerPose.translation[2]),
        getNormalFromPose(arPlane.centerPose),
        Point3(arPlane.extentX, 0.01f, arPlane.extentZ) // make the 2nd dimension low because it represents the normal.
    )
}

fun Plane.Companion.getNormalFromPose(pose: Pose): Point3 {
    // Reads the pose's Y axis, which for an ARCore plane's center pose points along the plane
    // normal.
    val normal = pose.yAxis
    return Point3(x = normal[0], y = normal[1], z = normal[2])
}
