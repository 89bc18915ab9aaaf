package ai.belmelor.core.api

import kotlinx.coroutines.flow.StateFlow

/**
 * isConnected exposes the current state, and awaitConnected suspends until the device is online.
 */
abstract class NetworkMonitor {

    // Abstracted impl of how to monitor network connection
    abstract val isConnected: StateFlow<Boolean>

    /**
     * Suspends until the device is online.
     */
    abstract suspend fun awaitConnected()

}
