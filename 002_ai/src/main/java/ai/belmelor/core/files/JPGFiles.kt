/*
 * Finds a scanner's JPEG folder, lists its images by numeric file name, and thins a list down to
 * evenly spaced entries.
 */
package ai.belmelor.core.files

import okio.FileSystem
import okio.Path

object JPGFiles : BaseFiles() {
    fun getScannerFolder(scannerFolderId: String): Path =
        getFilesDirectory()
            .resolve("JPG_FILES")
            .resolve(scannerFolderId)

    fun getScannerFolderFiles(scannerFolderId: String): List<Path> {
        val imagesDir = getScannerFolder(scannerFolderId)
        // A missing folder gives an empty list, while a non-numeric name makes toInt throw.
        return FileSystem.SYSTEM.listOrNull(imagesDir)
            ?.sortedBy { it.name.removeSuffix(".jpg").toInt() }
            ?: emptyList()
    }

    fun filterToUploadImages(
        images: List<Path>,
        maxCount: Int,
    ): List<Path> {
        // Ceiling division: 10 images with maxCount 4 give step 3, keeping indexes 0, 3, 6 and 9.
        val step = if (images.size > maxCount) (images.size + maxCount - 1) / maxCount else 1
        return images
            .filterIndexed { index, _ -> index % step == 0 }
            .take(maxCount)
    }
}
