package ai.belmelor.core.settings

/**
 * Reflection utility for reading and writing debug setting fields on a backing object.
 */
object DebugSettingsReflection {
    /**
     * Generic reflection to get a field value by name.
     */
    fun getField(target: Any, fieldName: String): Any? {
        // This is the runtime class, so only fields declared on that exact class are found;
        // inherited ones fall through to the accessor lookup.
        val objClass = target::class.java
        return try {
            // Try Java reflection to find the field
            val field = objClass.getDeclaredField(fieldName)
            // Needed to reach private fields, such as a Kotlin property's backing field.
            field.isAccessible = true
            field.get(target)
        } catch (_: NoSuchFieldException) {
            // Try common getter patterns
            val getterNames = listOf(
                "get${fieldName.replaceFirstChar { it.uppercase() }}",
                fieldName
            )
            // Tries getX() first, then a method named exactly like the field; getMethod sees only
            // public no-arg methods, inherited ones included.
            for (getterName in getterNames) {
                try {
                    val getter = objClass.getMethod(getterName)
                    return getter.invoke(target)
                } catch (_: NoSuchMethodException) {
                    // Try next pattern
                } catch (e: Exception) {
                    // Other error, return null
                    return null
                }
            }
            null
        } catch (e: Exception) {
            // Any other failure reads as null, the same as an absent value.
            null
        }
    }

    /**
     * Generic reflection to set a field value by name.
     */
    fun setField(target: Any, fieldName: String, value: Any?) {
        val objClass = target::class.java
        try {
            // Try Java reflection to set the field
            val field = objClass.getDeclaredField(fieldName)
            field.isAccessible = true
            // A type mismatch here is swallowed by the outer catch; the setter lookup runs only
            // when the field is missing.
            field.set(target, value)
        } catch (_: NoSuchFieldException) {
            // Try common setter patterns
            val setterNames = listOf(
                "set${fieldName.replaceFirstChar { it.uppercase() }}",
                fieldName
            )
            for (setterName in setterNames) {
                try {
                    // The first public one-argument method with this name is used, whatever its
                    // parameter type; a failed invoke moves on to the next name.
                    val setter = objClass.methods.firstOrNull {
                        it.name == setterName && it.parameterCount == 1
                    }
                    if (setter != null) {
                        setter.invoke(target, value)
                        return
                    }
                } catch (_: Exception) {
                    // Try next pattern
                }
            }
        } catch (_: Exception) {
            // Silently fail, can't set
        }
    }
}
