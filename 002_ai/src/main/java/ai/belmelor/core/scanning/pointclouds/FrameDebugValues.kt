/*
 * Copies the camera position, planes, three transform matrices, orientation, timestamp and
 * light-estimate values of a PointCloudFrame into one immutable value. The companion create
 * function and the secondary constructor each build it from a frame. Both map the same nine fields
 * one to one, so either can be used.
 */
package ai.belmelor.core.scanning.pointclouds

/**
 * Being a data class, its equals, hashCode and copy use all nine constructor properties, including
 * both lists and the three matrices.
 */
data class FrameDebugValues(val cameraPosition: Point3,
                       val planes : List<Plane>,
                            val cameraSpaceToFrameSpace : Matrix4x4,
                       val frameSpaceToWorldSpace : Matrix4x4,
                       val cameraSpaceToWorldSpace : Matrix4x4,
                       val orientationDegrees: Float,
                            val timestamp: Long,
                            val lightEstimatePixelIntensity: Float,
                            val lightEstimateColorCorrection: List<Float>)
 {
     companion object {
         /**
          * Gives the same result as the secondary constructor below. If a field is added or
          * renamed, this function, that constructor and the primary constructor must all be
          * changed together.
          */
         fun create(pointCloudFrame: PointCloudFrame): FrameDebugValues {
             return FrameDebugValues(
                 cameraPosition = pointCloudFrame.cameraPosition,
                 planes = pointCloudFrame.planes,
                 cameraSpaceToFrameSpace = pointCloudFrame.cameraSpaceToFrameSpace,
                 frameSpaceToWorldSpace = pointCloudFrame.frameSpaceToWorldSpace,
                 cameraSpaceToWorldSpace = pointCloudFrame.cameraSpaceToWorldSpace,
                 orientationDegrees = pointCloudFrame.orientationDegrees,
                 timestamp = pointCloudFrame.timestamp,
                 lightEstimatePixelIntensity = pointCloudFrame.lightEstimatePixelIntensity,
                 lightEstimateColorCorrection = pointCloudFrame.lightEstimateColorCorrection
             )
         }
     }

     /**
      * Delegates to the primary constructor with the same mapping as create, so a PointCloudFrame
      * can also be passed straight to FrameDebugValues(...).
      */
     constructor(pointCloudFrame: PointCloudFrame) : this(
         cameraPosition = pointCloudFrame.cameraPosition,
         planes = pointCloudFrame.planes,
         cameraSpaceToFrameSpace = pointCloudFrame.cameraSpaceToFrameSpace,
         frameSpaceToWorldSpace = pointCloudFrame.frameSpaceToWorldSpace,
         cameraSpaceToWorldSpace = pointCloudFrame.cameraSpaceToWorldSpace,
         orientationDegrees = pointCloudFrame.orientationDegrees,
         timestamp = pointCloudFrame.timestamp,
         lightEstimatePixelIntensity = pointCloudFrame.lightEstimatePixelIntensity,
         lightEstimateColorCorrection = pointCloudFrame.lightEstimateColorCorrection
     )
}
