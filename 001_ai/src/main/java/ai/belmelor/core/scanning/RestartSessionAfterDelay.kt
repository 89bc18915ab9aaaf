package ai.belmelor.core.scanning

import ai.belmelor.core.common.Log

internal suspend fun ARCoreScanner.restartSessionAfterDelay(delay: Long) {
    // The wait is cancellable, so a cancelled caller never reaches the restart.
    kotlinx.coroutines.delay(delay)

    try {
        session?.pause()
        surfaceTexture?.updateTexImage()
        configureDisplayGeometry()
        session?.resume()
        // Set only after resume returns without throwing.
        isSessionActive = true
    } catch (e: Exception) {
        // Fallback: close and recreate session entirely
        if (currentTextureId != -1) {
            try {
                session?.close()
                // Cleared before startSession so no closed session stays referenced.
                session = null
                startSession(currentTextureId)
            } catch (e: Exception) {
                // Recreation failed: mark the session inactive and report the error
                isSessionActive = false
                Log.e("ARCoreScanner", "Session recreation failed", e)
            }
        }
    }
}
