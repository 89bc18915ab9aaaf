package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.images.BlurDetector
import ai.belmelor.core.scanning.images.YuvData

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles image capture at specified intervals
 */
class ImageCapture(
    private var parentDirectory: File,
    private val captureInterval: Int
) {
    companion object {
        private const val TAG = "ImageCapture"
        private const val JPEG_QUALITY = 80
    }

    private var lastCaptureTime = 0L
    private var imageIndex = 0
    private val capturedImageFiles = mutableListOf<File>()
    private var deviceOrientation = 0

    private val blurDetector = BlurDetector()

    /**
     * Set the device orientation for proper image rotation
     * @param orientation Device rotation in degrees
     */
    fun setOrientation(orientation: Int) {
        this.deviceOrientation = orientation
    }

    /**
     * Check if an image should be captured based on the interval
     */
    fun shouldCapture(): Boolean {
        val currentTime = System.currentTimeMillis()
        return currentTime - lastCaptureTime >= captureInterval
    }

    /**
     * Captures, processes, and saves an image from YUV frame data using an orientation.
     *
     * @param yuvData A YuvData object containing all necessary frame information.
     * @return The File of the saved image, or null if it wasn't saved.
     */
    suspend fun capture(yuvData: YuvData): File? = withContext(Dispatchers.IO) {
        // Frames arriving sooner than captureInterval milliseconds after the last capture are
        // dropped before any blur check or disk work.
        if (!shouldCapture()) {
            return@withContext null
        } else {
            val currentTime = System.currentTimeMillis()

            // A blurry frame still advances lastCaptureTime, so the next attempt waits a full
            // interval instead of retrying on every frame.
            if (blurDetector.isBlurry(yuvData, 40.0)) {
                Log.w(TAG, "Skipping image capture: Blurry image detected.")
                lastCaptureTime = currentTime
                return@withContext null
            }

            try {
                // Create directory if needed
                if (!parentDirectory.exists()) {
                    parentDirectory.mkdirs()
                }

                // Names come from imageIndex, which reset sets back to 0, so names repeat across
                // sessions in the same directory.
                val imageFile = File(parentDirectory, "$imageIndex.jpg")
                // For example, an orientation of 270 gives 0, and 0 gives 90. Values of 360 or
                // more wrap the same way.
                val rotationDegrees = (deviceOrientation + 90) % 360
                val rotation = YuvData.ImageRotation.fromDegrees(rotationDegrees)
                yuvData.compressToJpeg(imageFile, rotation)

                // Set only after a successful write, so a failed frame lets the next frame try at
                // once.
                lastCaptureTime = currentTime
                // The list is locked because capture runs on the IO dispatcher while readers may
                // call from other threads.
                synchronized(capturedImageFiles) {
                    capturedImageFiles.add(imageFile)
                }

                Log.d(TAG, "Captured image: ${imageFile.name} (index: $imageIndex)")
                imageIndex++
                return@withContext imageFile
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process frame for image capture", e)
                return@withContext null
            }
        }
    }

    /**
     * Get the list of captured image files
     */
    fun getCapturedImages(): List<File> {
        // Returns a copy, so callers never iterate the live list while capture adds to it.
        return synchronized(capturedImageFiles) {
            capturedImageFiles.toList()
        }
    }

    fun updateParentDirectory(file: File){
        parentDirectory = file
    }
    /**
     * Reset image capture counter
     */
    fun reset() {
        imageIndex = 0
        lastCaptureTime = 0L
        synchronized(capturedImageFiles) {
            capturedImageFiles.clear()
        }
    }

    /**
     * Clean up old scan sessions, keeping only the most recent ones
     */
    fun cleanup(context: Context, keepRecentCount: Int = 3) {
        val scansDir = context.filesDir.resolve("JPG_FILES")
        if (!scansDir.exists()) return

        // Only directories whose names start with "session" are considered. Newest by lastModified
        // come first, and a keepRecentCount of 0 deletes them all.
        val scanItems = scansDir.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("session") }
            ?.sortedByDescending { it.lastModified() }
            ?: return

        Log.d(TAG, "Found ${scanItems.size} image folders, keeping $keepRecentCount most recent")

        scanItems.drop(keepRecentCount).forEach { item ->
            try {
                if (item.isDirectory) {
                    item.deleteRecursively()
                    Log.d(TAG, "Cleaned up old image folder: ${item.name}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete image item: ${item.name}", e)
            }
        }

        // Reset capture state
        reset()
    }
}
