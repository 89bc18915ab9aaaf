/*
 * Exposes the Android app's private files directory as an okio Path.
 */
package ai.belmelor.core.common

import android.content.Context
import okio.Path
import okio.Path.Companion.toPath

class AndroidAppContext(context: Context) : AppContext {
    override val filesDir: Path = context.filesDir.absolutePath.toPath()
}
