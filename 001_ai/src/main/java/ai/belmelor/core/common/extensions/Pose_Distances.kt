package ai.belmelor.core.common.extensions

import ai.belmelor.core.scanning.pointclouds.Matrix4x4
import com.google.ar.core.Pose
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Builds the same 16-float matrix as toMatrix4x4, reachable as Matrix4x4.fromPose(pose).
 */
fun Matrix4x4.Companion.fromPose(pose: Pose): Matrix4x4 {
    val array = FloatArray(16)
    pose.toMatrix(array, 0)

    return Matrix4x4.fromFloatArray(array)
}

/**
 * Converts this [Pose] object to a [Matrix4x4].
 */
fun Pose.toMatrix4x4(): Matrix4x4 {
    val array = FloatArray(16)
    this.toMatrix(array, 0)
    return Matrix4x4.fromFloatArray(array)
}

/**
 * Calculates the transformation required to get from this Pose ('current')
 * to the other Pose ('target') in this Pose's coordinate space.
 * @param pose The desired Pose.
 * @return A new Pose representing the relative error/transformation.
 */
fun Pose.relativeDifference(pose: Pose): Pose {
    // 1. Get the inverse of the current pose.
    val currentInverse = this.inverse()

    // 2. Compose the target pose with the inverted current pose.
    // The result is the transform that takes points from the current pose's coordinate
    // system and applies the movement necessary to match the target's coordinate system.
    return currentInverse.compose(pose)
}

/**
 * Returns (translation length, rotation angle in degrees) of the transform from this pose to the
 * given one, measured in this pose's frame.
 */
fun Pose.differenceInDistanceAndDegrees(pose: Pose): Pair<Float, Float> {
    val poseDifference = this.relativeDifference(pose)

    val rotation = poseDifference.rotationQuaternion
    val translation = poseDifference.translation
    val tx = translation[0]
    val ty = translation[1]
    val tz = translation[2]
    val qx = rotation[0].toDouble()
    val qy = rotation[1].toDouble()
    val qz = rotation[2].toDouble()
    val qw = rotation[3].toDouble()
    // Translation distance in meters (or whatever ARCore Session is using)
    val translationDistance = sqrt(
        (tx * tx + ty * ty + tz * tz).toDouble()
    ).toFloat()

    // Rotation angle in degrees
    // w is the scalar part of quaternion
    val angleRadians = 2.0 * atan2(
        sqrt(qx * qx + qy * qy + qz * qz),
        qw
    )

    // atan2 gets a non-negative first argument, so angleRadians lies in [0, 2π] and degrees in [0,
    // 360]. A negative qw gives angles above 180.
    var angleDegrees = (angleRadians * 180.0 / PI).toFloat()

    // Normalize angle to [0, 180]
    if (angleDegrees > 180f) {
        // The same rotation is reached the short way round. For example, 350 degrees becomes 10,
        // and qw = -1 gives 360, which becomes 0.
        angleDegrees = 360f - angleDegrees
    }

    return Pair(translationDistance, angleDegrees)
}
