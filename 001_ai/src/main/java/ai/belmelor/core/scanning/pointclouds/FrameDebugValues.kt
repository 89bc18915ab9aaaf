/*
 * Packs the per-frame values of a PointCloudFrame into one immutable snapshot: the camera
 * position, the three transform matrices, detected planes, orientation, timestamp, light estimate
 * and feature points. The snapshot can be built in two ways. The secondary constructor copies the
 * feature point objects as they are. The companion create builds a new FeaturePoint for each map
 * entry, taking its id from the entry's key. Either path only reads the frame and does nothing
 * else.
 */
package ai.belmelor.core.scanning.pointclouds

import ai.belmelor.core.scanning.feature_points.FeaturePoint

public data class FrameDebugValues constructor(
    public val cameraPosition: Point3,
    public val planes:  List <Plane>,
    public val cameraSpaceToFrameSpace: Matrix4x4,
    public val frameSpaceToWorldSpace: Matrix4x4,
    public val cameraSpaceToWorldSpace: Matrix4x4,
    public val orientationDegrees: Float,
    public val timestamp: Long,
    public val lightEstimatePixelIntensity: Float,
    public val lightEstimateColorCorrection:  List <Float>,
    public val featurePoints:  List <FeaturePoint>
) {

    /**
     * Takes featurePoints.values in the map's iteration order and keeps each stored point object
     * unchanged, so no point's id is rewritten from its key as it is in create.
     */
    public constructor(pointCloudFrame: PointCloudFrame): this(
        cameraPosition=pointCloudFrame.cameraPosition,
        planes = pointCloudFrame.planes,
        cameraSpaceToFrameSpace = pointCloudFrame.cameraSpaceToFrameSpace,
        frameSpaceToWorldSpace = pointCloudFrame.frameSpaceToWorldSpace,
        cameraSpaceToWorldSpace = pointCloudFrame.cameraSpaceToWorldSpace,
        orientationDegrees=pointCloudFrame.orientationDegrees,
        lightEstimatePixelIntensity=pointCloudFrame.lightEstimatePixelIntensity,
        lightEstimateColorCorrection=pointCloudFrame.lightEstimateColorCorrection,
        timestamp=pointCloudFrame.timestamp,
        featurePoints= pointCloudFrame.featurePoints.values.toList()
    )

    companion object {

        // Reads each field into a local, then rebuilds the feature points from their map entries
        // before calling the primary constructor positionally.
        fun create(pointCloudFrame: PointCloudFrame): FrameDebugValues  {
            val cameraPosition = pointCloudFrame.cameraPosition
            val planes = pointCloudFrame.planes
            val cameraSpaceToFrameSpace = pointCloudFrame.cameraSpaceToFrameSpace
            val frameSpaceToWorldSpace = pointCloudFrame.frameSpaceToWorldSpace
            val cameraSpaceToWorldSpace = pointCloudFrame.cameraSpaceToWorldSpace

            val orientationDegrees = pointCloudFrame.orientationDegrees
            val timestamp = pointCloudFrame.timestamp
            val lightEstimatePixelIntensity = pointCloudFrame.lightEstimatePixelIntensity
            val lightEstimateColorCorrection = pointCloudFrame.lightEstimateColorCorrection

            // Rebuild each feature point so its id matches its map key
            val featurePoints = pointCloudFrame.featurePoints.map{ FeaturePoint(it.key.toInt(), it.value.x, it.value.y, it.value.z, it.value.confidence) }
           // The arguments are positional, so their order must follow the primary constructor:
           // timestamp comes before the two light estimate values.
           return FrameDebugValues(
               cameraPosition,
               planes,
               cameraSpaceToFrameSpace,
               frameSpaceToWorldSpace,
               cameraSpaceToWorldSpace,
               orientationDegrees,timestamp,
               lightEstimatePixelIntensity,
               lightEstimateColorCorrection,
               featurePoints
           )
        }
    }
}
