/*
 * Collects feature-point frames in memory and streams them to a file as a JSON array. Each add
 * stamps a frame with a running index and converts the pose to a positioned quaternion. reset
 * clears the frames and restarts numbering at zero. Export reads one snapshot of the list and
 * writes it piece by piece through a buffered sink, logging any failure instead of throwing it.
 */
package ai.belmelor.core.scanning.feature_points

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.BaseWriteFiles
import ai.belmelor.core.scanning.pointclouds.Matrix4x4
import okio.FileSystem
import okio.Path
import okio.buffer

class FeaturePointManager : BaseWriteFiles() {
    companion object {
        private const val TAG = "FeaturePointsManager"
    }

    @Volatile private var _frames: List<FeaturePointFrame> = emptyList()
    private var currentIndex = 0

    val frames: List<FeaturePointFrame>
        get() = _frames

    fun addFeaturePoints(
        points: List<FeaturePoint>,
        pose: Matrix4x4,
        timestamp: Long
    ): Boolean {
        // Copies the whole list plus one frame, so each add costs time proportional to the frames
        // already stored.
        _frames = _frames + FeaturePointFrame(
            points,
            currentIndex,
            timestamp,
            pose.toPositionedQuaternion()
        )
        // Incremented after use, so the first frame gets index 0 and the next gets 1.
        currentIndex++
        return true
    }

    fun exportFeaturePointFramesAsJson(filePath: Path) {
        try {
            // Reads the reference once, so frames added during the write are left out and the
            // count logged below matches the file.
            val framesCopy = _frames
            val parent = filePath.parent ?: filePath
            FileSystem.SYSTEM.createDirectories(parent)

            FileSystem.SYSTEM.sink(filePath).buffer().use { sink ->
                val sb = StringBuilder(96)
                val scratch = CharArray(24)

                sink.writeUtf8("[")
                framesCopy.forEachIndexed { frameIndex, frame ->
                    if (frameIndex > 0) sink.writeUtf8(",")

                    // Start frame JSON: {"points": [
                    sink.writeUtf8("{\"points\":[")

                    // Points array
                    frame.points.forEachIndexed { pointIndex, point ->
                        sb.clear()
                        if (pointIndex > 0) sb.append(',')
                        sb.append("{\"id\":")
                        appendInt(sb, point.id, scratch)
                        sb.append(",\"x\":")
                        appendFloat(sb, point.x, scratch)
                        sb.append(",\"y\":")
                        appendFloat(sb, point.y, scratch)
                        sb.append(",\"z\":")
                        appendFloat(sb, point.z, scratch)
                        sb.append(",\"confidence\":")
                        appendFloat(sb, point.confidence, scratch)
                        sb.append('}')
                        sink.writeUtf8(sb.toString())
                    }

                    // Close points array, add index & timestamp
                    sb.clear()
                    // The leading ] closes the points array, so a frame with no points yields
                    // {"points":[],"index":…
                    sb.append("],\"index\":")
                    appendInt(sb, frame.index, scratch)
                    sb.append(",\"timestamp\":")
                    appendLong(sb, frame.timestamp, scratch)

                    // Pose object
                    sb.append(",\"pose\":{\"tx\":")
                    appendFloat(sb, frame.pose.tx, scratch)
                    sb.append(",\"ty\":")
                    appendFloat(sb, frame.pose.ty, scratch)
                    sb.append(",\"tz\":")
                    appendFloat(sb, frame.pose.tz, scratch)
                    sb.append(",\"qx\":")
                    appendFloat(sb, frame.pose.qx, scratch)
                    sb.append(",\"qy\":")
                    appendFloat(sb, frame.pose.qy, scratch)
                    sb.append(",\"qz\":")
                    appendFloat(sb, frame.pose.qz, scratch)
                    sb.append(",\"qw\":")
                    appendFloat(sb, frame.pose.qw, scratch)
                    // The first brace closes the pose object and the second closes the frame.
                    sb.append("}}")
                    sink.writeUtf8(sb.toString())
                }

                sink.writeUtf8("]")
            }
            Log.d(TAG, "Successfully exported ${framesCopy.size} frames to: $filePath")
        } catch (e: Exception) {
            // Errors from directory creation or writing are swallowed here, so the caller gets no
            // signal, and a partly written file may remain.
            Log.w(TAG, "Failed to export feature points", e)
        }
    }

    fun reset() {
        _frames = emptyList()
        currentIndex = 0
    }
}
