package ai.belmelor.core

import ai.belmelor.backend.BackendStandIn
import ai.belmelor.core.common.BelmelorConstants
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in once per test class loader and builds the SDK against it. */
object TestSdk {
    const val API_KEY = "test-api-key"
    const val EMAIL = "user@example.com"

    val backend: BackendStandIn by lazy {
        BackendStandIn().apply {
            start()
            addUser(API_KEY, EMAIL, "password", "Test", "User")
        }
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun prefs(): SharedPreferences = context.getSharedPreferences("host", Context.MODE_PRIVATE)

    fun pointAtBackend() {
        BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = backend.baseUrl
        BelmelorConstants.URLs.CHANGELOGS_EMAIL_BASE_URL = backend.baseUrl
        BelmelorConstants.URLs.SUPABASE_URL = backend.baseUrl
    }

    /** Robolectric's default network has no capabilities, so the SDK's network monitor would read it as offline. */
    fun online() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun build(builder: BelmelorSdk.Builder = BelmelorSdk.Builder().apiKey(API_KEY), online: Boolean = true): AndroidBelmelor {
        pointAtBackend()
        if (online) online()
        builder.context(context).sharedPreferences(prefs()).build()
        return Belmelor.instance
    }

    /** Runs what is posted to the main thread until [done] holds, waiting for background work between rounds. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
