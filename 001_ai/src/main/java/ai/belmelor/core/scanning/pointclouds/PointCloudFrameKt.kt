/*
 * Maps a Plane to its JSON form, flattening extent into an x, y, z float array.
 */
@file:JvmName("PointCloudFrameKt")

package ai.belmelor.core.scanning.pointclouds

fun Plane.toPointCloudFrameJson(): PlanePointCloudFrameJson {
    return PlanePointCloudFrameJson(
        worldCenter = center,
        normal = normal,
        extent = floatArrayOf(extent.x, extent.y, extent.z)
    )
}
