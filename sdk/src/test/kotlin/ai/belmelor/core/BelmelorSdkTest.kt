package ai.belmelor.core

import ai.belmelor.core.shipments.ShipmentsRepositoryImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.module.Module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass

/**
 * Robolectric tests of building the SDK. A plugin's config block reaches its Koin module, and a
 * debug plugin's flags travel as extras on the scan screen's intent. An API key alone gives the
 * real repositories, and their settings land in the host's shared preferences. Building with no
 * credentials fails. The two plugin objects show the plugin contract: a key to look the plugin up
 * by, the class of the instance it provides, and a module built from a config that the caller's
 * lambda fills in.
 */
@RunWith(RobolectricTestRunner::class)
class BelmelorSdkTest {
    class Greeter(val greeting: String)
    class GreeterConfig { var greeting = "hi" }
    object GreeterPlugin : BelmelorPlugin<GreeterConfig> {
        override val key = "Greeter"
        override val instanceClass: KClass<*> = Greeter::class
        /**
         * The lambda is applied to a fresh GreeterConfig inside the single definition, so it runs
         * when Koin creates the Greeter. If the lambda sets nothing, the default "hi" is kept.
         */
        override fun module(configure: GreeterConfig.() -> Unit): Module =
            org.koin.dsl.module { single { Greeter(GreeterConfig().apply(configure).greeting) } }
    }

    class DebugConfig { var recordArcoreSessions = false; var arcoreSessionMp4Path: String? = null }
    object DebugPlugin : BelmelorPlugin<DebugConfig> {
        override val key = "DebugSettings"
        override val instanceClass: KClass<*> = DebugConfig::class
        /**
         * The test below reads this config's two values back from the extras of the scan screen's
         * intent.
         */
        override fun module(configure: DebugConfig.() -> Unit): Module =
            org.koin.dsl.module { single { DebugConfig().apply(configure) } }
    }

    @Test
    fun debugSettingsPluginReachesTheScanScreen() {
        val sdk = TestSdk.build(BelmelorSdk.Builder().apiKey(TestSdk.API_KEY).plugin(DebugPlugin) {
            recordArcoreSessions = true
            arcoreSessionMp4Path = "/sdcard/session.mp4"
        })
        sdk.startObjectCaptureActivity(TestSdk.context)
        val app = shadowOf(TestSdk.context as android.app.Application)
        // The start shows up only after posted work runs, so the test pumps the looper until the
        // shadow application records one.
        TestSdk.idleUntil { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertTrue(intent.getBooleanExtra("record_arcore_session", false))
        assertEquals("/sdcard/session.mp4", intent.getStringExtra("arcore_session_path"))
    }

    @Test
    fun buildWithApiKeyGivesRealRepositoriesAndPersistsSettings() = runBlocking {
        val sdk = TestSdk.build()
        // The concrete class shows that a build with an API key wires ShipmentsRepositoryImpl.
        assertTrue(sdk.shipments is ShipmentsRepositoryImpl)
        // The API key reaches the backend as the bearer token: the profile is that key's user.
        assertEquals(TestSdk.EMAIL, sdk.profile.fetchUserProfile(forceRefresh = true).getOrThrow().email)
        sdk.settings.uploadImageCount = 7
        sdk.settings.promptManualDimensions = true
        // The setters write through to the preferences passed to the builder, under the keys
        // "max_image_upload_count" and "prompt_manual_dimensions".
        assertEquals(7, TestSdk.prefs().getInt("max_image_upload_count", 0))
        assertTrue(TestSdk.prefs().getBoolean("prompt_manual_dimensions", false))
    }

    @Test
    fun buildWithoutApiKeyOrAuthPluginFails() {
        // With neither apiKey nor belmelorAuth called, build throws IllegalStateException with
        // exactly this message.
        val error = assertThrows(IllegalStateException::class.java) {
            BelmelorSdk.Builder().context(TestSdk.context).build()
        }
        assertEquals("You must call .apiKey() or .belmelorAuth() before .build()", error.message)
    }

    @Test
    fun pluginModuleIsLoadedAndFoundByKey() {
        val sdk = TestSdk.build(BelmelorSdk.Builder().apiKey(TestSdk.API_KEY).plugin(GreeterPlugin) { greeting = "hello" })
        // getPlugin looks the plugin up by its key and returns the configured instance. An unknown
        // key gives null rather than an exception.
        assertEquals("hello", sdk.getPlugin<Greeter>("Greeter")?.greeting)
        assertNull(sdk.getPlugin<Greeter>("Unknown"))
    }
}
