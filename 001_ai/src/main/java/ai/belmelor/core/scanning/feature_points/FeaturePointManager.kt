/*
 * Collects feature point batches as numbered frames and writes them all to a JSON file.
 * addFeaturePoints appends frames with indices counting up from zero. reset clears both the list
 * and the counter. Export serializes whatever list is current when it is called.
 */
package ai.belmelor.core.scanning.feature_points

import ai.belmelor.core.common.Log
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer

class FeaturePointManager {
    companion object {
        private const val TAG = "FeaturePointsManager"
    }

    /**
     * Each change assigns a new list instead of mutating the old one, so a caller holding an
     * earlier reference keeps a stable snapshot.
     */
    @Volatile
    private var _frames: List<FeaturePointFrame> = emptyList()

    val frames: List<FeaturePointFrame>
        get() = _frames

    private var currentIndex = 0

    fun addFeaturePoints(points: List<FeaturePoint>): Boolean {
        // After two adds, the frames carry indices 0 and 1 and currentIndex is 2, which is the
        // value the log then prints.
        _frames = _frames + FeaturePointFrame(points, currentIndex)
        currentIndex++
        Log.d(TAG, "Added feature points: $currentIndex")
        return true
    }

    fun exportFeaturePointFramesAsJson(filePath: Path) {
        try {
            // Reads the field once so the logged size matches the list that was encoded.
            val framesCopy = _frames
            val json = Json {
                isLenient = false
            }
            val jsonString = json.encodeToString(framesCopy)

            val directory = filePath.parent ?: filePath
            FileSystem.SYSTEM.createDirectories(directory, mustCreate = false)
            // With mustCreate false, an existing file at this path is overwritten.
            FileSystem.SYSTEM.sink(filePath, mustCreate = false).buffer().use {
                it.writeUtf8(jsonString)
            }
            Log.d(TAG, "Successfully exported ${framesCopy.size} frames to: $filePath")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to export feature points", e)
        }
    }

    fun reset() {
        _frames = emptyList()
        currentIndex = 0
    }
}
