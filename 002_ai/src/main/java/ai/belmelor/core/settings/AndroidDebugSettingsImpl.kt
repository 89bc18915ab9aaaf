/*
 * Implements DebugSettings by forwarding each property to a same-named field or accessor on an
 * untyped backing object through DebugSettingsReflection. With no backing object, reads return
 * false or null and writes are dropped.
 */
package ai.belmelor.core.settings

/**
 * Android debug settings implementation using reflection to access fields of the backing plugin.
 */
class AndroidDebugSettingsImpl(
    private val backingPlugin: Any? = null
) : DebugSettings {

    override var recordArcoreSessions: Boolean
        get() {
            // A missing field, a failed lookup or a non-Boolean value all read as false.
            return backingPlugin?.let { plugin ->
                DebugSettingsReflection.getField(plugin, "recordArcoreSessions") as? Boolean ?: false
            } ?: false
        }
        set(value) {
            backingPlugin?.let { plugin ->
                DebugSettingsReflection.setField(plugin, "recordArcoreSessions", value)
            }
        }

    override var arcoreSessionMp4Path: String?
        get() {
            // Any non-String value reads as null.
            return backingPlugin?.let { plugin ->
                DebugSettingsReflection.getField(plugin, "arcoreSessionMp4Path") as? String
            }
        }
        set(value) {
            backingPlugin?.let { plugin ->
                DebugSettingsReflection.setField(plugin, "arcoreSessionMp4Path", value)
            }
        }
}
