/*
 * Lists one scanner folder's numbered JPG images in numeric order and thins them to an evenly
 * spread subset for upload.
 */
package ai.belmelor.core.files

import java.io.File

object JPGFiles : BaseFiles() {
    fun getScannerFolder(scannerFolderId: String) = getFilesDirectory().resolve("JPG_FILES").resolve(scannerFolderId)

    fun getScannerFolderFiles(scannerFolderId: String): List<File> {
        val imagesDir = getScannerFolder(scannerFolderId)

        // listFiles returns null when the folder is missing, which yields an empty list.
        return imagesDir.listFiles()
            ?.toList()
            ?.sortedBy {
                // Sorts numerically, so 10.jpg follows 9.jpg; a name that is not an integer before
                // .jpg throws.
                it.name.removeSuffix(".jpg").toInt()
            }
            ?: emptyList()
    }

    fun filterToUploadImages(
        images: List<File>,
        maxCount: Int,
    ): List<File> {
        // Keep every nth image so the selection is spread across the whole set
        val nth = if (images.size > maxCount) {
            (images.size + maxCount - 1) / maxCount
        } else {
            1
        }

        // With 10 images and maxCount 4, nth is (10 + 3) / 4 = 3, keeping indices 0, 3, 6 and 9.
        return images.filterIndexed { index, _ ->
            index % nth == 0
        }.take(maxCount)
    }
}
