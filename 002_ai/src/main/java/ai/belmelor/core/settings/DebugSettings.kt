package ai.belmelor.core.settings

/**
 * Debug settings interface for development features.
 */
interface DebugSettings {
    /**
     * If enabled, records ARCore session as MP4 for debugging.
     */
    var recordArcoreSessions: Boolean

    /**
     * Path to the MP4 file of the recorded ARCore session when [recordArcoreSessions] is enabled.
     */
    var arcoreSessionMp4Path: String?

    /**
     * Resets all debug settings to their default values.
     */
    fun resetToDefaults() {
        // The defaults are no MP4 path and recording disabled; both go through the property
        // setters.
        arcoreSessionMp4Path = null
        recordArcoreSessions = false
    }
}
