/*
 * Gives subclasses one shared base directory, taken from the app's internal files directory; init
 * must run first, or getFilesDirectory throws.
 */
package ai.belmelor.core.files

import android.content.Context

import java.io.File

abstract class BaseFiles {

    companion object {
        private var baseDirectory: File? = null

        fun init(context: Context) {
            baseDirectory = context.filesDir
        }
    }

    protected fun getFilesDirectory(): File {
        return baseDirectory ?: throw Exception(
            "init function must be called before using any other BaseFiles functions"
        )
    }
}
