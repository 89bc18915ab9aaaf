package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.images.BlurDetector
import ai.belmelor.core.scanning.images.YuvData
import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simple image capture utility that handles timed capture and image storage.
 * Captures images at regular intervals from YUV frames and saves them as JPEG files.
 */
class ImageCapture(
    private var parentDirectory: File,
    private val minIntervalMs: Long,
) {
    private var lastCaptureTime = 0L
    private var imageIndex = 0
    private val capturedImageFiles = mutableListOf<File>()
    private var deviceOrientation = 0
    private val blurDetector = BlurDetector()

    companion object {
        private const val TAG = "ImageCapture"
        private const val JPEG_QUALITY = 80
    }

    /**
     * Updates the device orientation for proper image rotation.
     *
     * @param orientation Device orientation in degrees
     */
    fun setOrientation(orientation: Int) {
        deviceOrientation = orientation
    }

    /**
     * Determines if enough time has passed since the last capture.
     *
     * @return true if an image should be captured
     */
    fun shouldCapture(): Boolean {
        val currentTime = System.currentTimeMillis()
        return currentTime - lastCaptureTime >= minIntervalMs
    }

    /**
     * Captures an image from the current YUV frame if the capture interval has elapsed.
     * The image is rotated according to device orientation and saved as a JPEG file.
     *
     * @param yuvData YUV frame data to convert to image
     * @return The saved image file, or null if capture was skipped or failed
     */
    suspend fun capture(yuvData: YuvData): File? = withContext(Dispatchers.IO) {
        if (!shouldCapture())
            return@withContext null

        val currentTime = System.currentTimeMillis()

        // Check if image is blurry before processing
        if (blurDetector.isBlurry(yuvData, threshold = 40.0)) {
            Log.w(TAG, "Skipping image capture: Blurry image detected.")
            // The interval restarts even for a blurry frame, so the next attempt waits a full
            // interval instead of retrying on the very next frame.
            lastCaptureTime = currentTime
            return@withContext null
        }

        try {
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs()
            }

            val imageFile = File(parentDirectory, "${imageIndex}.jpg")
            // A fixed 90-degree offset is added to the device orientation and wrapped into 0..359,
            // e.g. 0 gives 90 and 270 gives 0.
            val rotationDegrees = (deviceOrientation + 90) % 360

            yuvData.compressToJpeg(
                outputFile = imageFile,
                rotation = YuvData.ImageRotation.fromDegrees(rotationDegrees),
            )

            // Only a successful save restarts the interval; after an exception the next frame may
            // be tried at once.
            lastCaptureTime = currentTime
            synchronized(capturedImageFiles) {
                capturedImageFiles.add(imageFile)
            }

            Log.d(TAG, "Captured image: ${imageFile.name} (index: $imageIndex)")
            // The index advances only after a successful save, so file names stay consecutive from
            // 0.jpg, which the numeric sort in JPGFiles relies on.
            imageIndex++
            return@withContext imageFile
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process frame for image capture", e)
            null
        }
    }

    val capturedImages: List<File> get() {
        synchronized(capturedImageFiles) {
            // A copy is returned so callers never iterate the live list while capture adds to it.
            return capturedImageFiles.toList()
        }
    }

    fun updateParentDirectory(file: File) {
        parentDirectory = file
    }

    /**
     * Resets the image capture state for a new scanning session.
     * Clears tracked images and resets indexing.
     */
    fun reset() {
        imageIndex = 0
        // With the time back at 0, shouldCapture() is true on the next frame.
        lastCaptureTime = 0
        synchronized(capturedImageFiles) {
            capturedImageFiles.clear()
        }
    }

    /**
     * Cleans up old image folders to free storage space.
     * Only keeps the specified number of most recent session folders.
     *
     * @param context Application context for accessing files
     * @param keepRecentCount Number of recent session folders to preserve (default: 3)
     */
    fun cleanup(
        context: Context,
        keepRecentCount: Int = 3,
    ) {
        val imagesFolder = context.filesDir.resolve("JPG_FILES")
        if (!imagesFolder.exists())
            return

        val existingImageFolders = imagesFolder.listFiles()
            ?.filter {
                // Only folders named with the "session" prefix count toward the kept total; other
                // entries are never deleted.
                it.isDirectory && it.name.startsWith("session")
            }
            ?.sortedByDescending { it.lastModified() }
            ?: return

        Log.d(TAG, "Found ${existingImageFolders.size} image folders, keeping $keepRecentCount most recent")

        // The list is newest first, so dropping the first keepRecentCount leaves only older
        // folders to delete; with fewer folders than that, nothing is deleted.
        val folderToDelete = existingImageFolders.drop(keepRecentCount)
        folderToDelete.forEach { folder ->
            try {
                if (folder.isDirectory) {
                    folder.deleteRecursively()
                    Log.d(TAG, "Cleaned up old image folder: ${folder.name}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete image item: ${folder.name}", e)
            }
        }

        // Reset internal state after cleanup
        reset()
    }
}
