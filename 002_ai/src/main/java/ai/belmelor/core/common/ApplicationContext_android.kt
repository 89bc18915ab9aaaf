/*
 * Fetches the process's Application context by reflection on ActivityThread.currentApplication and
 * wraps any failure in IllegalStateException.
 */
package ai.belmelor.core.common

import android.content.Context

/**
 * Obtains the current Application Context using reflection on ActivityThread.
 */
fun currentApplicationContext(): Context {
    return try {
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
        // The method is static, hence the null receiver, and a null result fails the cast and is
        // reported the same way.
        currentApplicationMethod.invoke(null) as Context
    } catch (e: Exception) {
        throw IllegalStateException("Failed to obtain Application context. This should not happen on Android.", e)
    }
}
