/*
 * Checks that an OkHttp Interceptor added to HttpClientInterceptors and a
 * LogRocketNetworkInterceptor added to NetworkCaptureRegistry both see a profile request made by
 * an SDK built afterwards. The first is checked by the paths it records, the second by LogRocket's
 * captured calls.
 */
package ai.belmelor.core.api

import ai.belmelor.core.TestSdk
import com.logrocket.core.LogRocket
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The registries close at the SDK's first request, so this runs in a sandbox of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ai.belmelor.core.api"])
class InterceptorRegistriesTest {
    @Test
    fun interceptorsAddedThroughEitherRegistrySeeTheSdksRequests() = runBlocking {
        val seen = mutableListOf<String>()
        // Records the encoded path and passes the request on unchanged. Without proceed the
        // request would never complete.
        HttpClientInterceptors.add(Interceptor { chain -> seen += chain.request().url.encodedPath; chain.proceed(chain.request()) })
        NetworkCaptureRegistry.add(LogRocketNetworkInterceptor())

        TestSdk.build().profile.fetchUserProfile(forceRefresh = true).getOrThrow()

        assertTrue("/users/profile" in seen)
        // The LogRocket capture may land after the call returns, so the test waits for it instead
        // of asserting at once.
        TestSdk.idleUntil { LogRocket.capturedNetworkCalls.any { it.url?.endsWith("/users/profile") == true } }
    }
}
