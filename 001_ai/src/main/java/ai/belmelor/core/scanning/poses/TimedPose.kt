package ai.belmelor.core.scanning.poses

import ai.belmelor.core.scanning.pointclouds.Matrix4x4
import kotlin.time.Clock

/**
 * Represents a device pose with an associated timestamp.
 *
 * The timestamp is captured as a Unix timestamp (seconds since 1970-01-01 UTC).
 *
 * @property pose The 4x4 transformation matrix representing the device pose in world space.
 * @property timestamp Unix timestamp when this pose was recorded (seconds since epoch).
 */
data class TimedPose(
    val pose: Matrix4x4,
    val timestamp: Long,
) {
    /**
     * Stamps the current wall-clock time in whole seconds, so poses recorded within one second
     * share a timestamp.
     */
    constructor(pose: Matrix4x4) : this(pose, Clock.System.now().epochSeconds)
}
