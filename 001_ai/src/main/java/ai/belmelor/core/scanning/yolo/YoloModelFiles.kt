package ai.belmelor.core.scanning.yolo

import ai.belmelor.core.files.BaseFiles
import java.io.File

object YoloModelFiles : BaseFiles() {

    fun getModelsDir(): File =
        filesDirectory.resolve("ML_MODELS")

    fun findCachedModel(slug: String): File? {
        val dir = getModelsDir()
        if (!dir.exists()) return null
        // Several versions may match "slug-*.tflite"; the newest by modification time wins.
        // Returns null when the directory is missing or nothing matches.
        return dir.listFiles { f -> f.isFile && f.name.startsWith("$slug-") && f.name.endsWith(".tflite") }
            ?.maxByOrNull { it.lastModified() }
    }
}
