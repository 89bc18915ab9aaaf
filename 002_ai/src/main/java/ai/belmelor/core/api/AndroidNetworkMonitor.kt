/*
 * Tracks whether the device's default network has internet access and exposes it as a StateFlow.
 * The flow starts from a one-time query of the active network and is then overwritten by a
 * default-network callback registered at construction. awaitConnected suspends until the flow
 * reads true and still reads true two seconds later.
 */
package ai.belmelor.core.api

import ai.belmelor.core.common.Log
import ai.belmelor.core.common.currentApplicationContext
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

internal class AndroidNetworkMonitor() : NetworkMonitor() {

    private val connectivityManager: ConnectivityManager by lazy {
        currentApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * The initializer calls isCurrentlyConnected, which reads connectivityManager, so that
     * property must stay declared above this one.
     */
    private val _isConnected: MutableStateFlow<Boolean> =
        MutableStateFlow(isCurrentlyConnected())

    override val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Shared with onCapabilitiesChanged to skip repeated callbacks; starting at null and false
     * means the first capability callback always writes the flow.
     */
    private var lastNetwork: Network? = null
    private var hadInternet: Boolean = false

    init {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "NetworkCallback: onAvailable - setting isConnected = true")
                // Set true before capabilities are known; a later onCapabilitiesChanged may set it
                // back to false.
                _isConnected.value = true
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "NetworkCallback: onLost - setting isConnected = false")
                _isConnected.value = false
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities
            ) {
                val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // A write happens only if the internet flag or the network changes, e.g. the same
                // network reporting internet twice writes once.
                if (hadInternet != hasInternet || lastNetwork != network) {
                    lastNetwork = network
                    hadInternet = hasInternet
                    Log.d(TAG, "NetworkCallback: onCapabilitiesChanged - hasInternet = $hasInternet")
                    _isConnected.value = hasInternet
                }
            }
        }

        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    private fun isCurrentlyConnected(): Boolean {
        // No active network or no capabilities both count as disconnected.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override suspend fun awaitConnected() {
        Log.d(TAG, "awaitConnected: starting, current isConnected = ${isConnected.value}")

        // Wait for connection to be established
        isConnected.first { it == true }
        Log.d(TAG, "awaitConnected: network became connected, waiting 2s for stability...")

        // Wait a bit for the connection to settle
        delay(2000L)

        // Check if we're still connected
        if (isConnected.value) {
            Log.d(TAG, "awaitConnected: network stable (connected for 2s)")
            return
        }

        // If we disconnected, try again
        Log.d(TAG, "awaitConnected: connection was transient, waiting again")
        // Each retry suspends again on first, so this only returns after a fresh two-second stable
        // window.
        awaitConnected()
    }

    companion object {
        private const val TAG = "NetworkMonitor"
    }
}
