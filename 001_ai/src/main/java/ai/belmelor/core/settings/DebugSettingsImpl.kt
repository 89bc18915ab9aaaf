/*
 * Holds two debug options for recording ARCore sessions, and can fill them by reflection from an
 * object of any type. The secondary constructor asks parseField for each value by name. parseField
 * reads a declared field first, then tries a public no-argument getter. Any lookup or call failure
 * yields null, so a missing or wrongly typed value becomes false or null.
 */
package ai.belmelor.core.settings

data class DebugSettingsImpl(
    override val recordArcoreSessions: Boolean = false,
    override val arcoreSessionMp4Path: String? = null
) : DebugSettings {

    /**
     * A value that is missing, or not a Boolean, gives false for the recording flag. A path that
     * is not a String gives null.
     */
    constructor(any: Any) : this(
        recordArcoreSessions = (parseField(any, "recordArcoreSessions") as? Boolean) ?: false,
        arcoreSessionMp4Path = parseField(any, "arcoreSessionMp4Path") as? String
    )

    companion object {
        private fun parseField(source: Any, fieldName: String): Any? {
            val sourceClass = source.javaClass

            try {
                // getDeclaredField searches only the runtime class itself, not its superclasses,
                // so an inherited field falls through to the getter lookup.
                val field = sourceClass.getDeclaredField(fieldName)
                field.isAccessible = true
                return field.get(source)
            } catch (e: NoSuchFieldException) {
                // Try getter method as fallback
                val capitalizedFieldName = if (fieldName.isNotEmpty()) {
                    fieldName[0].uppercase() + fieldName.substring(1)
                } else {
                    fieldName
                }

                // For "recordArcoreSessions" the candidates are "getRecordArcoreSessions", then
                // "recordArcoreSessions"; getMethod matches public methods only, including
                // inherited ones.
                val getterNames = listOf("get$capitalizedFieldName", fieldName)

                for (getterName in getterNames) {
                    try {
                        val getter = sourceClass.getMethod(getterName)
                        return getter.invoke(source)
                    } catch (e: NoSuchMethodException) {
                        // try the next candidate name
                    } catch (e: Exception) {
                        return null
                    }
                }

                return null
            } catch (e: Exception) {
                return null
            }
        }
    }
}
