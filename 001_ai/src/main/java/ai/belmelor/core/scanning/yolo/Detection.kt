package ai.belmelor.core.scanning.yolo

import ai.belmelor.core.scanning.pointclouds.Point3

/**
 * One YOLO detection in image-pixel space, with an optional world-frame
 * `position` (`null` when none was resolved).
 *
 * [imageWidth] / [imageHeight] are the dimensions of the image the model ran on.
 */
data class Detection(
    val classId: Int,
    val label: String,
    val confidence: Float,
    val boundingBox: BoundingBoxPx,
    val position: Point3? = null,
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
) {
    /**
     * Centre maths treats x and y as the top-left corner; e.g. x 10 and width 20 give centerX 20.
     */
    data class BoundingBoxPx(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
    ) {
        fun centerX(): Float = x + width / 2f
        fun centerY(): Float = y + height / 2f
    }
}
