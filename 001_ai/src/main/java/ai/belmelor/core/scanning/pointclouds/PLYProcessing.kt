/*
 * Measures an object picked out of a point cloud by tapping it, working on a list of vertices held
 * in the instance. Transform methods replace that list with a new one and return the same
 * instance, so calls can be chained: clustering, shifting the origin and rotating. getDimensions
 * first trims the list to points near the tap, then searches Y-axis rotations for the smallest box
 * around what remains. Every step after the cluster call sees the reduced list.
 */
package ai.belmelor.core.scanning.pointclouds

import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.toRadians
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class PLYProcessing(
    private var points: MutableList<PointCloudVertex>
) {
    /**
     * Returns the current backing list itself, so edits made through it change what later calls
     * see.
     */
    val pointCloudVertices: MutableList<PointCloudVertex>
        get() = points

    data class BoxResult(
        val centerOriginal: Point3,
        val bestAngle: Float,
        val extent: Point3
    ) {
        /**
         * Describes the same box with its horizontal axes swapped: the x and z extents trade
         * places and the heading drops by 90 degrees, while the center stays put.
         */
        fun rotate90Degrees(): BoxResult {
            return BoxResult(
                centerOriginal = centerOriginal,
                bestAngle = bestAngle - 90f,
                extent = Point3(
                    x = this.extent.z,
                    y = this.extent.y,
                    z = this.extent.x
                )
            )
        }
    }

    /**
     * Reduce the point cloud to only the tight cluster around the tapped point.
     */
    fun getObjectCluster(tappedPoint: Point3, radius: Float = 0.25f): PLYProcessing {
        // Keeps points strictly inside a sphere, comparing squared distances to avoid a square
        // root. With radius 0.25 the limit is 0.0625, so a point at distance 0.25 is dropped.
        points =
            points.filter { p ->
                val dx = p.x - tappedPoint.x
                val dy = p.y - tappedPoint.y
                val dz = p.z - tappedPoint.z
                dx * dx + dy * dy + dz * dz < radius * radius
            }.toMutableList()
        return this
    }

    companion object {
        /**
         * Returns the axis-aligned width, height and depth of the given points, or zeros for an
         * empty list. A single point also gives zeros.
         */
        fun computeDimensions(points: List<PointCloudVertex>): Point3 {
            if (points.isEmpty()) return Point3(0f, 0f, 0f)

            var minX: Float = Float.MAX_VALUE
            var minY: Float = Float.MAX_VALUE
            var minZ: Float = Float.MAX_VALUE
            var maxX: Float = -Float.MAX_VALUE
            var maxY: Float = -Float.MAX_VALUE
            var maxZ: Float = -Float.MAX_VALUE

            for (p in points) {
                if (p.x < minX) minX = p.x
                if (p.y < minY) minY = p.y
                if (p.z < minZ) minZ = p.z

                if (p.x > maxX) maxX = p.x
                if (p.y > maxY) maxY = p.y
                if (p.z > maxZ) maxZ = p.z
            }

            return Point3(
                x = (maxX - minX),
                y = (maxY - minY),
                z = (maxZ - minZ)
            )
        }
    }


    fun updateOrigin(offset: Point3): PLYProcessing {
        points =
            points.map { p ->
                p.copy(
                    x = p.x - offset.x,
                    y = p.y - offset.y,
                    z = p.z - offset.z
                )
            }.toMutableList()
        return this
    }

    /**
     * Treats angle as radians and rotates each point about the Y axis in the XZ plane; Y is
     * unchanged.
     */
    fun rotate(angle: Float): PLYProcessing {
        val angleRad = angle.toDouble()
        val cosA = kotlin.math.cos(angleRad).toFloat()
        val sinA = kotlin.math.sin(angleRad).toFloat()

        // Rotate each point around the Y axis (up axis)
        points =
            points.map { p ->
                val newX = p.x * cosA - p.z * sinA
                val newZ = p.x * sinA + p.z * cosA
                p.copy(x = newX, z = newZ)
            }.toMutableList()
        return this
    }

    /**
     * Returns the midpoint of the axis-aligned bounds, not the average of the points. For x values
     * 1, 1 and 3 the center x is 2.
     */
    fun findCenter(): Point3 {
        if (points.isEmpty()) return Point3(0f, 0f, 0f)
        val initialBounds = Bounds(
            minX = points[0].x,
            maxX = points[0].x,
            minY = points[0].y,
            maxY = points[0].y,
            minZ = points[0].z,
            maxZ = points[0].z
        )
        // Seeding from the first point means the fold needs no sentinel values.
        val bounds = points.fold(initialBounds) { acc, p ->
            Bounds(
                minX = minOf(acc.minX, p.x),
                maxX = maxOf(acc.maxX, p.x),
                minY = minOf(acc.minY, p.y),
                maxY = maxOf(acc.maxY, p.y),
                minZ = minOf(acc.minZ, p.z),
                maxZ = maxOf(acc.maxZ, p.z),
            )
        }

        val center = Point3(
            (bounds.minX + bounds.maxX) / 2f,
            (bounds.minY + bounds.maxY) / 2f,
            (bounds.minZ + bounds.maxZ) / 2f
        )
        return center
    }

    /**
     * angleStep is in degrees and must be positive, or the sweep never ends. boundOffset pads only
     * the returned extent, not the center.
     */
    fun findMinimumVolumeBox(angleStep: Float = 1f, boundOffset: Point3 = Point3(0f, 0f, 0f)): BoxResult {
        if (points.isEmpty()) {
            Log.w("PLYProcessing", "No points provided.")
            return BoxResult(Point3(0f, 0f, 0f), 0f, Point3(0f, 0f, 0f))
        }

        var minVolume = Float.MAX_VALUE
        var bestAngle = 0f
        var bestMin = Point3(0f, 0f, 0f)
        var bestMax = Point3(0f, 0f, 0f)

        var angle = 0f
        // The sweep stops below 180 degrees because a box turned by 180 degrees has the same size.
        // With angleStep 1 it tests 180 headings.
        while (angle < 180f) {
            // Rotate points conceptually (by rotating coordinates)
            val rad = angle.toDouble().toRadians()
            val cosA = cos(rad).toFloat()
            val sinA = sin(rad).toFloat()

            var minBound = Point3(100f, 100f, 100f)
            var maxBound = Point3(-100f, -100f, -100f)

            // Compute min/max bounds along axes after rotation
            for (p in points) {
                // Rotation around the Y axis (since Y is up)
                val rx = cosA * p.x + sinA * p.z
                val ry = p.y
                val rz = -sinA * p.x + cosA * p.z

                minBound = Point3(min(minBound.x, rx), min(minBound.y, ry), min(minBound.z, rz))
                maxBound = Point3(max(maxBound.x, rx), max(maxBound.y, ry), max(maxBound.z, rz))
            }

            // Compute volume of this box
            val volume = (maxBound.x - minBound.x) * (maxBound.y - minBound.y) * (maxBound.z - minBound.z)

            // A strict comparison keeps the earliest angle when volumes tie.
            if (volume < minVolume) {
                minVolume = volume
                // The angle is stored negated, so the inverse rotation below can reuse the same
                // formula.
                bestAngle = -angle
                bestMin = minBound
                bestMax = maxBound
            }
            angle += angleStep
        }

        // Compute center of best box
        val center = Point3(
            (bestMin.x + bestMax.x) / 2f,
            (bestMin.y + bestMax.y) / 2f,
            (bestMin.z + bestMax.z) / 2f
        )

        val extent = Point3(
            bestMax.x - bestMin.x + boundOffset.x,
            bestMax.y - bestMin.y + boundOffset.y,
            bestMax.z - bestMin.z + boundOffset.z
        )

        // Undo rotation to return center in original coordinates
        val bestRad = bestAngle.toDouble().toRadians()
        val bestCosA = cos(bestRad).toFloat()
        val bestSinA = sin(bestRad).toFloat()

        // Rotating by the negated angle maps the box center from the rotated frame back into the
        // cloud's own frame.
        val centerOriginal = Point3(
            x = bestCosA * center.x + bestSinA * center.z,
            y = center.y,
            z = -bestSinA * center.x + bestCosA * center.z
        )

        Log.d("PLYProcessing", "Best rotation angle: $bestAngle degrees")
        Log.d("PLYProcessing", "Bounding box dimensions: ${extent.x} x ${extent.y} x ${extent.z}")
        Log.d("PLYProcessing", "Bounding box volume: $minVolume")

        return BoxResult(centerOriginal, bestAngle, extent)
    }

    /**
     * Clusters with the default 0.25 radius, which replaces the stored points. Returns null when
     * no point lies near the tap.
     */
    fun getDimensions(tappedPoint: Point3): BoxResult? {
        this.getObjectCluster(tappedPoint)

        if (points.isEmpty())
            return null

        return this.findMinimumVolumeBox()
    }
}
