/*
 * Reports whether the default network offers internet as a StateFlow, seeded by a one-shot query
 * of the active network and then written by a default-network callback registered at construction.
 * The ConnectivityManager comes from the Application context obtained by reflection.
 * awaitConnected returns only once a connected state still holds two seconds later.
 */
package ai.belmelor.core.api

import ai.belmelor.core.common.Log
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

internal class NetworkMonitorImpl : NetworkMonitor() {
    companion object {
        private const val TAG = "NetworkMonitor"
    }

    private val connectivityManager by lazy {
        getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as 
            ConnectivityManager
    }
    
    /**
     * Seeded synchronously so collectors see a real value before any callback fires; this first
     * read forces the lazy connectivityManager.
     */
    private val _isConnected = MutableStateFlow(isCurrentlyConnected())
    override val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * The network and internet flag last seen by onCapabilitiesChanged, kept only to drop repeated
     * capability events.
     */
    private var lastNetwork: Network? = null
    private var hadInternet: Boolean = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(TAG, "NetworkCallback: onAvailable - setting isConnected = true")
            _isConnected.value = true
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "NetworkCallback: onLost - setting isConnected = false")
            _isConnected.value = false
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            // Only process if something meaningfully changed
            val same = (hadInternet == hasInternet) && (lastNetwork == network)
            // For example, two updates for the same network that both report internet: the second
            // one returns here and leaves the flow alone.
            if (same) return

            lastNetwork = network
            hadInternet = hasInternet

            Log.d(TAG, "NetworkCallback: onCapabilitiesChanged - hasInternet = $hasInternet")
            _isConnected.value = hasInternet
        }
    }

    /**
     * Must come after networkCallback, because initializers run in source order and an earlier
     * init would register an uninitialized callback.
     */
    init {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    private fun isCurrentlyConnected(): Boolean {
        val active = connectivityManager.activeNetwork
        val caps = active?.let { connectivityManager.getNetworkCapabilities(it) }
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    /**
     * currentApplication is static, hence invoke(null); any reflection failure is rethrown as
     * IllegalStateException.
     */
    private fun getApplicationContext(): Context {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
            return currentApplicationMethod.invoke(null) as Context
        } catch (e: Exception) {
            // SAFETY: This should never happen on Android
            throw IllegalStateException("Failed to obtain Application context. " +
                    "This should not happen on Android.", e)
        }
    }

    override suspend fun awaitConnected() {
        Log.d(TAG, "awaitConnected: starting, current isConnected = ${isConnected.value}")
        // Returns immediately if the flow already holds true.
        isConnected.first { v -> v }
        Log.d(TAG, "awaitConnected: network became connected, waiting 2s for stability...")
        delay(2000)
        // Only the value at this moment counts, so a drop that recovers within 2000 ms still
        // passes; true at 0 s and false from 1 s to 2 s recurses and waits again.
        if (isConnected.value) {
            Log.d(TAG, "awaitConnected: network stable (connected for 2s)")
        } else {
            Log.d(TAG, "awaitConnected: connection was transient, waiting again")
            awaitConnected()
        }
    }
}
