/*
 * Manages a snapshot directory under the app's files directory, in which named subfolders hold PLY
 * point-cloud exports and a JSON metadata file. The subfolders can then be zipped into an archive
 * beside them and read back as bytes. The root and subfolder helpers create missing directories,
 * so callers can write straight to the paths they return. The cleanup methods remove root entries
 * whose names start with "session", either all of them or all but the newest by modification time.
 */
package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object SnapshotFiles : BaseFiles() {

    /**
     * Recomputed on every read instead of cached, so the root is recreated if it was removed
     * between calls.
     */
    val folder: File
        get() {
            val folder = File(getFilesDirectory(), "SNAPSHOT_FILES")
            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder
        }

    private val json = Json

    fun getSubfolderPath(folderName: String): String {
        val subfolder = File(folder, folderName)
        if (!subfolder.exists()) {
            subfolder.mkdirs()
        }
        return subfolder.absolutePath
    }

    /**
     * Only the parent subfolder is ensured; the returned file itself is not created.
     */
    fun getSubfolderFile(folderName: String, fileName: String): File {
        val subfolder = File(folder, folderName)
        if (!subfolder.exists()) {
            subfolder.mkdirs()
        }
        return File(subfolder, fileName)
    }

    /**
     * The folderPath is used as given and is not created here. For example, fileName
     * "snapshot-001" gives "snapshot-001.ply" in that folder, a name that listSnapshotFiles
     * matches.
     */
    suspend fun exportSnapshot(
        points: List<PointCloudVertex>,
        metadata: PLYMetadata,
        folderPath: String, 
        fileName: String
    ): File = withContext(Dispatchers.IO) {
        // Export PLY file directly using PLYFiles utility
        val snapshotPath = File(folderPath, "$fileName.ply").path
        Log.d("SnapshotFiles", "export ply snapshot at: $snapshotPath")
        return@withContext PLYFiles.export(
            points,
            metadata,
            snapshotPath
        )
    }

    /**
     * Overwrites any earlier scanner-data.json in the subfolder; the map is written as one flat
     * JSON object of string values.
     */
    suspend fun writeMetadata(folderName: String, metadata: Map<String, String>) {
        withContext(Dispatchers.IO) {
            val metadataFile = getSubfolderFile(folderName, "scanner-data.json")
            
            FileOutputStream(metadataFile).use { fos ->
                val jsonBytes = json.encodeToString(MapSerializer(String.serializer(), String.serializer()), metadata).toByteArray()
                fos.write(jsonBytes)
            }
        }
    }

    /**
     * The archive goes in the root next to the source folder, so a folder named "session1" yields
     * "session1.zip", which the session cleanup methods also match.
     */
    suspend fun zipFolder(folderName: String, deleteOriginal: Boolean = false): File {
        return withContext(Dispatchers.IO) {
            val sourceFolder = File(folder, folderName)
            val zipFile = File(folder, "$folderName.zip")
            
            if (zipFile.exists()) {
                zipFile.delete()
            }
            
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                sourceFolder.walkTopDown().forEach { file ->
                    if (file.isFile) {
                        // Entry names are relative to the source folder, so "session1/sub/a.ply"
                        // is stored as "sub/a.ply". Directories get no entries of their own, so
                        // empty ones are not in the archive.
                        val relativePath = file.relativeTo(sourceFolder).path
                        val entry = ZipEntry(relativePath)
                        zos.putNextEntry(entry)
                        FileInputStream(file).use { fis ->
                            fis.copyTo(zos)
                        }
                        zos.closeEntry()
                    }
                }
            }
            
            // Only delete original folder after successful ZIP creation if requested
            if (deleteOriginal && sourceFolder.exists()) {
                sourceFolder.deleteRecursively()
            }
            
            zipFile
        }
    }

    /**
     * Loads the whole archive into memory at once.
     */
    fun readZipData(zipFile: File): ByteArray {
        return zipFile.readBytes()
    }

    fun deleteSubfolder(folderName: String) {
        val subfolder = File(folder, folderName)
        if (subfolder.exists()) {
            subfolder.deleteRecursively()
        }
    }

    /**
     * Does nothing when the old folder is missing, and the result of renameTo is not passed back
     * to the caller.
     */
    fun renameSubfolder(oldName: String, newName: String) {
        val oldFolder = File(folder, oldName)
        val newFolder = File(folder, newName)
        if (oldFolder.exists()) {
            oldFolder.renameTo(newFolder)
        }
    }

    fun listSnapshotFiles(folderName: String): List<File> {
        val subfolder = File(folder, folderName)
        if (!subfolder.exists()) return emptyList()
        
        // The extension check ignores case but the prefix check does not. Sorting is by plain
        // string order, so "snapshot-10.ply" comes before "snapshot-2.ply" unless numbers are
        // zero-padded.
        return subfolder.listFiles()?.filter { 
            it.extension.lowercase() == "ply" && it.name.startsWith("snapshot-") 
        }?.sortedBy { it.name } ?: emptyList()
    }
    
    /**
     * Cleanup all leftover temporary session folders and session ZIP files.
     */
    fun cleanupAllTempFolders() {
        val snapshotsFolder = folder
        if (!snapshotsFolder.exists()) return
        
        // Matching is by name prefix only, so any "session" entry counts, whoever wrote it. A
        // failed deletion is logged and the loop moves on.
        snapshotsFolder.listFiles()?.forEach { file ->
            val shouldDelete = when {
                // Session folders
                file.isDirectory && file.name.startsWith("session") -> true
                
                // Session ZIPs
                file.isFile && file.name.startsWith("session") && file.extension == "zip" -> true
                
                else -> false
            }
            
            if (shouldDelete) {
                try {
                    if (file.isDirectory) {
                        file.deleteRecursively()
                        Log.d("SnapshotFiles", "Cleaned up temp folder: ${file.name}")
                    } else {
                        file.delete()
                        Log.d("SnapshotFiles", "Cleaned up temp ZIP: ${file.name}")
                    }
                } catch (e: Exception) {
                    Log.e("SnapshotFiles", "Failed to delete temp file: ${file.name}", e)
                }
            }
        }
    }
    
    /**
     * Cleanup old temporary folders and ZIPs, keeping only the most recent ones.
     * @param keepRecentCount Number of most recent temp folders/ZIPs to keep before cleanup (default 3)
     */
    fun cleanupOldTempFoldersAndZips(keepRecentCount: Int = 3) {
        val snapshotsFolder = folder
        if (!snapshotsFolder.exists()) return
        
        // Folders and ZIPs share one ranking, so a session folder and its archive take two slots.
        // With 5 items and keepRecentCount 3, the 2 oldest are deleted. A value of 0 deletes all
        // of them, and a negative value makes drop throw.
        snapshotsFolder.listFiles()?.let { files ->
            // Get all session folders and ZIP files
            val tempItems = files.filter { 
                (it.isDirectory && it.name.startsWith("session")) ||
                (it.isFile && it.name.startsWith("session") && it.extension == "zip")
            }.sortedByDescending { it.lastModified() } // Sort by date, newest first
            
            Log.d("SnapshotFiles", "Found ${tempItems.size} temp items (folders + ZIPs), keeping $keepRecentCount most recent")
            
            // Delete all except the keepRecentCount most recent
            tempItems.drop(keepRecentCount).forEach { file ->
                try {
                    if (file.isDirectory) {
                        file.deleteRecursively()
                        Log.d("SnapshotFiles", "Cleaned up old temp folder: ${file.name}")
                    } else {
                        file.delete()
                        Log.d("SnapshotFiles", "Cleaned up old temp ZIP: ${file.name}")
                    }
                } catch (e: Exception) {
                    Log.e("SnapshotFiles", "Failed to delete temp item: ${file.name}", e)
                }
            }
        }
    }
}
