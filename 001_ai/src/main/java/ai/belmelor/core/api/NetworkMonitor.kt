/*
 * Defines an abstract connectivity source, read as a StateFlow or awaited by suspending, plus an
 * Exception check that sorts errors into network failures by type or message.
 */
package ai.belmelor.core.api

import ai.belmelor.core.common.Log
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.StateFlow

abstract class NetworkMonitor {

    // Abstracted impl of how to monitor network connection
    abstract val isConnected: StateFlow<Boolean>

    /**
     * Suspends until the device is online.
     */
    abstract suspend fun awaitConnected()

}

/**
 * Text matches ignore case, so "Read Timeout" counts; a null message skips them, and each match is
 * logged as a warning.
 */
fun Exception.isNetworkError(): Boolean =
    (this is UnknownHostException ||
            this is SocketTimeoutException ||
            this is ConnectException ||
            this is SocketException ||
            message?.contains("timeout", ignoreCase = true) == true ||
            message?.contains("network", ignoreCase = true) == true ||
            message?.contains("Unable to resolve host", ignoreCase = true) == true).also { isNetwork ->
        if (isNetwork) Log.w("NetworkMonitor", "Found network error: $message")
    }
