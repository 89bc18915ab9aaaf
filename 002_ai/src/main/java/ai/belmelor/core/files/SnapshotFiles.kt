package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

object SnapshotFiles : BaseFiles() {
    private val json = Json
    private val fileSystem: FileSystem = FileSystem.SYSTEM

    val folder: Path
        get() = getFilesDirectory().resolve("SNAPSHOT_FILES").also {
            fileSystem.createDirectories(it)
        }

    fun getSubfolderPath(folderName: String): String {
        val subfolder = folder.resolve(folderName)
        fileSystem.createDirectories(subfolder)
        return subfolder.toString()
    }

    fun getSubfolderFile(folderName: String, fileName: String): Path {
        val subfolder = folder.resolve(folderName)
        fileSystem.createDirectories(subfolder)
        return subfolder.resolve(fileName)
    }

    //WRITES
    suspend fun writeMetadata(folderName: String, metadata: Map<String, String>): Unit = withContext(
        Dispatchers.IO) {
        val metadataFile = getSubfolderFile(folderName, "scanner-data.json")
        // With mustCreate false, an existing metadata file is overwritten.
        fileSystem.write(metadataFile, mustCreate = false) {
            writeUtf8(json.encodeToString(metadata))
        }
    }

    suspend fun zipFolder(folderName: String, deleteOriginal: Boolean = false): Path =
        withContext(Dispatchers.IO) {
        val sourceFolder = folder.resolve(folderName)
        // The zip sits beside the source folder, not inside it, so listing the source never picks
        // up the archive being written.
        val zipFile = folder.resolve("$folderName.zip")

        // Delete existing zip if present
        if (fileSystem.exists(zipFile)) {
            fileSystem.delete(zipFile)
        }

        // Create zip using our platform-specific implementation
        PlatformZipOutputStream(zipFile).use { zipOut ->
            fileSystem.listRecursively(sourceFolder).forEach { file ->
                val metadata = fileSystem.metadataOrNull(file)
                // Only regular files get entries, so empty subdirectories are not stored in the
                // archive.
                if (metadata?.isRegularFile == true) {
                    // Entry names must use forward slashes regardless of platform separator, so a
                    // Windows-style "a\b.drc" is stored as "a/b.drc".
                    val relativePath = file.relativeTo(sourceFolder).toString()
                        .replace('\\', '/')  // Normalize to forward slashes

                    zipOut.putNextEntry(relativePath)
                    fileSystem.source(file).use { source ->
                        zipOut.write(source)
                    }
                    zipOut.closeEntry()
                }
            }
        }

        // Delete original folder if requested
        if (deleteOriginal) {
            // This runs only after the zip stream is closed by use, so the sources are never
            // removed before the archive is complete.
            fileSystem.deleteRecursively(sourceFolder)
        }

        zipFile
    }

    // ==================== READ ZIP DATA ====================

    fun readZipData(zipFile: Path): ByteArray {
        return fileSystem.read(zipFile) {
            readByteArray()
        }
    }

    // ==================== DELETE FOLDER ====================

    fun deleteSubfolder(folderName: String) {
        val subfolder = folder.resolve(folderName)
        fileSystem.deleteRecursively(subfolder)
    }

    fun renameSubfolder(oldName: String, newName: String) {
        val oldFolder = folder.resolve(oldName)
        val newFolder = folder.resolve(newName)
        // A missing source folder makes the rename a silent no-op.
        if (fileSystem.exists(oldFolder)) {
            fileSystem.atomicMove(oldFolder, newFolder)
        }
    }

    // ==================== LIST FILES ====================

    fun listSnapshotFiles(folderName: String): List<Path> {
        val subfolder = folder.resolve(folderName)
        if (!fileSystem.exists(subfolder)) {
            return emptyList()
        }
        // Names sort as text, so "snapshot-10.drc" comes before "snapshot-2.drc". The extension
        // match ignores case but the prefix does not.
        return fileSystem.listOrNull(subfolder)
            ?.filter { it.extension.lowercase() == "drc" && it.name.startsWith("snapshot-") }
            ?.sortedBy { it.name }
            ?: emptyList()
    }

    /**
     * Export snapshot from raw points as a DRC file
     *
     * @param points Vertices to export
     * @param metadata Snapshot metadata
     * @param folderPath Target folder for the DRC file
     * @param fileName Filename without extension
     */
    suspend fun exportSnapshot(
        points: List<PointCloudVertex>,
        metadata: PLYMetadata,
        folderPath: String,
        fileName: String
    ): Path = withContext(Dispatchers.IO) {
        // folderPath is used as given, not resolved under folder.
        val drcFilePath = folderPath.toPath().resolve("$fileName.drc")

        Log.d("SnapshotFiles", "export drc snapshot at: $drcFilePath")

        DracoFiles.export(points, metadata, drcFilePath)
    }

    // ==================== WORKFLOW FOLDER CLEANUP ====================

    /**
     * Clean up old temp folders AND temp ZIPs, keeping only the most recent ones
     * Temp folders are those starting with "session"
     * Temp ZIPs are those starting with "session" and ending with .zip in root
     *
     * @param keepRecentCount Number of recent temp folders/ZIPs to keep (default: 3)
     */
    fun cleanupOldTempFoldersAndZips(keepRecentCount: Int = 3) {
        val snapshotsFolder = this.folder
        if (!fileSystem.exists(snapshotsFolder)) return

        val allItems = fileSystem.listOrNull(snapshotsFolder) ?: return

        // Find ALL temp items - folders and ZIPs starting with "session"
        val tempItems = allItems.filter { item ->
            item.isDirectory() && item.name.startsWith("session") ||
                item.isFile() && item.name.startsWith("session") && item.extension == "zip"
        }.sortedByDescending { it.lastModified }

        Log.d("SnapshotFiles", "Found ${tempItems.size} temp items (folders + ZIPs), keeping $keepRecentCount most recent")

        // Keep the most recent N items, delete the rest
        val itemsToDelete = tempItems.drop(keepRecentCount)

        itemsToDelete.forEach { item ->
            try {
                if (item.isDirectory()) {
                    fileSystem.deleteRecursively(item)
                    Log.d("SnapshotFiles", "Cleaned up old temp folder: ${item.name}")
                } else {
                    fileSystem.delete(item)
                    Log.d("SnapshotFiles", "Cleaned up old temp ZIP: ${item.name}")
                }
            } catch (e: Exception) {
                Log.e("SnapshotFiles", "Failed to delete temp item: ${item.name}", e)
            }
        }
    }
}
