/*
 * Monitor that always reports connected: its flow stays true, and awaitConnected returns at once
 * without touching any system service.
 */
package ai.belmelor.core.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class NetworkMonitorNoOp : NetworkMonitor() {
    private val _isConnected = MutableStateFlow(true)
    override val isConnected = _isConnected.asStateFlow()
    override suspend fun awaitConnected() {}
}
