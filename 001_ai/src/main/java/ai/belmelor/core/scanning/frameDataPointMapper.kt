package ai.belmelor.core.scanning

import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.scanning.pointclouds.Point3

/**
 * Creates a function that converts 3D camera space points to 2D image space
 * coordinates via FrameData.fromCameraSpaceToImageSpace.
 *
 * @param frameData The FrameData used for the conversion
 * @return A function mapping camera space points to image space points
 */
internal fun frameDataPointMapper(frameData: FrameData): (Point3) -> Point2 {
    // The bound reference keeps this frameData, so every call converts with this frame's data.
    return frameData::fromCameraSpaceToImageSpace
}
