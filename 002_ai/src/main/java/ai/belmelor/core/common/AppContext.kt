package ai.belmelor.core.common

import okio.Path

/**
 * Platform-agnostic application context.
 */
interface AppContext {
    /**
     * Root of app-private storage, kept as an okio Path so shared code needs no Android types.
     */
    val filesDir: Path
}
