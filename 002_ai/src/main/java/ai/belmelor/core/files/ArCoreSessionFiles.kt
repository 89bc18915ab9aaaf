/*
 * Provides the session folder under the shared files directory and lists the .mp4 files inside it,
 * either as full paths or as bare file names. Every getter resolves the same folder name through
 * getFilesDirectory, so BaseFiles.init must run first. Only folderPath creates the folder. The two
 * listing getters return an empty list when the folder is missing or any error occurs.
 */
package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import okio.FileSystem

object ArCoreSessionFiles : BaseFiles() {

    /** Session folder path, created if it does not exist yet. */
    val folderPath: String
        get() {
            val folderPath = getFilesDirectory().resolve("ARCORE_SESSION_FILES")
            // Runs on every read. A folder that already exists is left as is.
            FileSystem.SYSTEM.createDirectories(folderPath)
            return folderPath.toString()
        }

    /** Sorted full paths of the regular .mp4 files in the session folder. */
    val availableMp4Files: List<String>
        get() = try {
            val folderPath = getFilesDirectory().resolve("ARCORE_SESSION_FILES")
            // listOrNull gives null when the folder does not exist, and the elvis operator below
            // turns that into an empty list.
            FileSystem.SYSTEM.listOrNull(folderPath)
                ?.filter { path ->
                    val metadata = FileSystem.SYSTEM.metadataOrNull(path)
                    // Entries whose metadata cannot be read are dropped. The extension check
                    // ignores case, so "A.MP4" is listed.
                    metadata?.isRegularFile == true && path.name.endsWith(".mp4", ignoreCase = true)
                }
                ?.map { it.toString() }
                ?.sorted()
                ?: emptyList()
        } catch (e: Exception) {
            // A failure in getFilesDirectory before init is also caught here.
            Log.e("SettingsViewModel", "Error getting MP4 files", e)
            emptyList()
        }

    /** Sorted file names of the regular .mp4 files in the session folder. */
    val mp4DisplayNames: List<String>
        get() = try {
            val folderPath = getFilesDirectory().resolve("ARCORE_SESSION_FILES")
            FileSystem.SYSTEM.listOrNull(folderPath)
                ?.filter { path ->
                    val metadata = FileSystem.SYSTEM.metadataOrNull(path)
                    // All entries share one folder prefix, so for the same files this sorts in the
                    // same order as availableMp4Files.
                    metadata?.isRegularFile == true && path.name.endsWith(".mp4", ignoreCase = true)
                }
                ?.map { it.name }
                ?.sorted()
                ?: emptyList()
        } catch (e: Exception) {
            Log.e("SettingsViewModel", "Error getting MP4 files", e)
            emptyList()
        }
}
