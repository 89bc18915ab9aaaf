/*
 * Locates downloaded TFLite models in the ML_MODELS folder under the app files directory.
 */
package ai.belmelor.core.scanning.yolo

import ai.belmelor.core.files.BaseFiles
import java.io.File

object YoloModelFiles : BaseFiles() {

    val modelsDir: File
        get() = getFilesDirectory().resolve("ML_MODELS").toFile()

    /**
     * Picks the newest "<slug>-*.tflite" file, or null when the folder or a match is missing.
     */
    fun findCachedModel(slug: String): File? {
        val dir = modelsDir
        if (!dir.exists()) return null
        return dir.listFiles { f -> f.isFile && f.name.startsWith("$slug-") && f.name.endsWith(".tflite") }
            ?.maxByOrNull { it.lastModified() }
    }
}
