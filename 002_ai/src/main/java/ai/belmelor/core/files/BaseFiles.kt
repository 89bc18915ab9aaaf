/*
 * Keeps one files directory shared by every subclass. It is set by init and read through
 * getFilesDirectory, which throws until init has run.
 */
package ai.belmelor.core.files

import ai.belmelor.core.common.AppContext
import okio.Path

abstract class BaseFiles {

    companion object {
        private var sharedFilesDirectory: Path? = null

        fun init(
            appContext: AppContext
        ) {
            sharedFilesDirectory = appContext.filesDir
        }
    }

    protected fun getFilesDirectory(): Path {
        return sharedFilesDirectory ?: throw Exception("init function must be called before using any other BaseFiles functions")
    }
}
