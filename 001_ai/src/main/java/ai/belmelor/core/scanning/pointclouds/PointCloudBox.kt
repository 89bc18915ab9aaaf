/*
 * Box given by center, full size and Euler angles, of which only the y angle enters the rotation;
 * contains compares a point against half the size.
 */
package ai.belmelor.core.scanning.pointclouds

import ai.belmelor.core.common.extensions.toRadians

data class PointCloudBox(
    val center: Point3 = Point3(),
    val size: Point3 = Point3(),
    val eulerAngles: Point3 = Point3()
) {
    constructor(center: Point3, size: Point3, yaw: Float) : this(center, size, Point3(0F, yaw, 0F))

    /**
     * Rebuilt on each access from the negated eulerAngles.y after toRadians; the x and z angles
     * are ignored.
     */
    private val rotation: Quaternion
        get() = Quaternion(-eulerAngles.y.toDouble().toRadians().toFloat(), Point3.up)

    fun contains(point: Point3): Boolean {
        // Bring the point into the box's local (unrotated) frame
        val localPoint = rotation.inverse().act(point - center)

        val halfSize = size / 2f

        // Faces count as inside: a size (2,2,2) box at the origin with yaw 0 contains (1,0,0).
        return kotlin.math.abs(localPoint.x) <= halfSize.x &&
                kotlin.math.abs(localPoint.y) <= halfSize.y &&
                kotlin.math.abs(localPoint.z) <= halfSize.z
    }

    fun volume(): Float {
        return size.x * size.y * size.z
    }

    fun withCenter(newCenter: Point3): PointCloudBox {
        return copy(center = newCenter)
    }

    fun withSize(newSize: Point3): PointCloudBox {
        return copy(size = newSize)
    }

    fun withYaw(yaw: Float): PointCloudBox {
        // Only the y angle changes; x and z are kept.
        return copy(eulerAngles = eulerAngles.copy(y = yaw))
    }
}
