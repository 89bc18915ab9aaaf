/*
 * Decides from per-point depth data whether the camera is too far from a shipment, and publishes a
 * warning through a state flow. Call setFrameConfig at the start of each frame, since it is the
 * only place the acceptable point count is reset. Then pass each point to processFramePoint, and
 * finish with updateDistanceWarningUsingFrame. A frame counts as too far when it has 50 or fewer
 * good points, but only once at least 10 frames are saved. The warning appears after 3 such frames
 * in a row.
 */
package ai.belmelor.core.scanning.validation

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.RawDepthData
import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.scanning.pointclouds.Point3

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ShipmentDistancing {

    /**
     * Holds null when there is no warning; otherwise it holds the message text.
     */
    val _distanceWarning = MutableStateFlow<String?>(null)
    val distanceWarning: StateFlow<String?> = _distanceWarning.asStateFlow()

    /**
     * Counts consecutive too-far evaluations and drops back to 0 on the first good one.
     */
    var invalidDistanceSnapshotCount = 0

    /**
     * This is not cleared by updateDistanceWarningUsingFrame, so it keeps growing across frames
     * unless setFrameConfig is called.
     */
    var acceptableFramePointCount = 0

    var frameShape = RawDepthData.Shape(0, 0)
    /**
     * Until configured, the shape is 0×0, so every bound is 0 and the strict comparisons count no
     * points.
     */
    var cameraSpaceToImageSpace: (Point3) -> Point2 = { Point2(0f, 0f) }


    /**
     * Configure the frame geometry used for the per-point distance checks
     * and reset the acceptable point count.
     */
    fun setFrameConfig(frameShape: RawDepthData.Shape, cameraSpaceToImageSpace: (Point3) -> Point2) {
        this.frameShape = frameShape
        this.cameraSpaceToImageSpace = cameraSpaceToImageSpace
        acceptableFramePointCount = 0
    }

    fun processFramePoint(point: Point3, confidence: Float) {
        val acceptableRange = 0.5f
        val acceptableRangeY = 0.3f

        // For a 640×480 frame, X runs over 160–480 (the middle 50%) and Y over 168–312 (the middle
        // 30%).
        val leftBound = frameShape.width / 2 - (acceptableRange * frameShape.width / 2)
        val rightBound = frameShape.width  / 2 + (acceptableRange * frameShape.width / 2)
        val bottomBound = frameShape.height / 2 - (acceptableRangeY * frameShape.height / 2)
        val topBound = frameShape.height / 2 + (acceptableRangeY * frameShape.height / 2)

        val (x, y) = cameraSpaceToImageSpace(point)

        val withinConfidence = confidence > 0.7f
        val withinCenterX = x > leftBound && x < rightBound
        val withinCenterY = y > bottomBound && y < topBound
        // Points in front of the camera have negative z, so a point at z = -1.8 passes.
        val withinDistance = -point.z < 2.5f

        if (withinConfidence && withinCenterX && withinCenterY && withinDistance) {
            acceptableFramePointCount++
        }
    }

    fun updateDistanceWarningUsingFrame(framesSize: Int) {

        val enoughFramesSaved = framesSize >= 10
        val maximumAcceptablePoints = 50

        Log.d(TAG, "acceptablePointCount: $acceptableFramePointCount")

        // For example, 40 good points with 12 frames saved counts as too far, while 40 points with
        // 5 frames saved clears the warning.
        val tooFar = acceptableFramePointCount <= maximumAcceptablePoints && enoughFramesSaved

        if (tooFar) invalidDistanceSnapshotCount++
        else {
            invalidDistanceSnapshotCount = 0
            _distanceWarning.value = null
        }

        val triggerWarning = invalidDistanceSnapshotCount >= 3

        if (triggerWarning) {
            // Reset first so collectors see the warning again even if it was already shown.
            _distanceWarning.value = ""
            _distanceWarning.value = "Please move closer to shipment"
        }
    }

    companion object { const val TAG = "ShipmentDistancing" }
}
