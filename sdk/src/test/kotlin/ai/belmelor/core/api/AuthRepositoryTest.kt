package ai.belmelor.core.api

import ai.belmelor.core.auth.ApiKeySessionRepository
import ai.belmelor.core.auth.AuthRepositoryImpl
import ai.belmelor.core.auth.BelmelorSupabase
import ai.belmelor.core.auth.SessionRepository.AuthFlow
import ai.belmelor.core.common.AndroidPreferences
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.organization.OrganizationRepositoryImpl
import ai.belmelor.core.profile.ProfileRepositoryImpl
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    /**
     * Shares the backend held by FortressApiServiceTest, so users from other tests may be present.
     * Random emails keep each test's user apart.
     */
    private val backend get() = FortressApiServiceTest.backend

    @Test
    fun signInSetsTheSessionAndItsTokenReachesTheApi() = runBlocking {
        val email = "u-${UUID.randomUUID()}@example.com"
        val userId = backend.addUser(null, email, "secret", "Grace", "Hopper")
        BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = backend.baseUrl
        val api = FortressApiServiceImpl()
        val profiles = ProfileRepositoryImpl(api)
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("auth", Context.MODE_PRIVATE)
        // The auth repository gets the same api instance that the profile call below uses, which
        // is how the sign-in token reaches that call.
        val auth = AuthRepositoryImpl(BelmelorSupabase(backend.baseUrl, "anon-key"), AndroidPreferences(prefs), api,
            profiles, OrganizationRepositoryImpl(api, profiles))

        // A wrong password gives a failed Result rather than an exception.
        assertTrue(auth.signIn(email, "wrong").isFailure)
        auth.signIn(email, "secret").getOrThrow()
        assertEquals(AuthFlow.EMAIL_PASSWORD, auth.authFlow.value)
        // The id must equal the one addUser returned, which shows the call carried this user's
        // token.
        assertEquals(userId, api.fetchUserProfile().getOrThrow().id)

        auth.signOut().getOrThrow()
        assertEquals(AuthFlow.NONE, auth.authFlow.value)
        assertNull(auth.currentSession.value)
        // signOut also clears the cached profile of the profiles repository.
        assertNull(profiles.cachedUserProfile.value)
    }

    @Test
    fun apiKeySessionPushesTheKeyAsBearerToken() = runBlocking {
        val key = "key-" + UUID.randomUUID()
        // No password sign-in happens in this test, so the key alone must identify the user.
        val userId = backend.addUser(key, "u-${UUID.randomUUID()}@example.com", "pw")
        BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = backend.baseUrl
        val api = FortressApiServiceImpl()
        // Constructed only for its effect on api. The object itself is not kept.
        ApiKeySessionRepository(key, api)

        var profile = api.fetchUserProfile()
        // Retries up to 50 times, 100 ms apart (about 5 s), to allow for the key reaching api some
        // time after construction.
        repeat(50) { if (profile.isFailure) { delay(100); profile = api.fetchUserProfile() } }
        assertEquals(userId, profile.getOrThrow().id)
    }
}
