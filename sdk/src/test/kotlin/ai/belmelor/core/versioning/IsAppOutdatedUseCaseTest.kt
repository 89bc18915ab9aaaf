/*
 * Sets the app version to 1.4.2, then sets the backend's minimum Android version first above it
 * and then equal to it. Each time it checks the use case's final resource: the update URL when the
 * app is outdated, null data when it is current. The finally block puts back both shared values
 * for later tests.
 */
package ai.belmelor.core.versioning

import ai.belmelor.core.TestSdk
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Resource
import ai.belmelor.core.repos.Repos
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IsAppOutdatedUseCaseTest {

    @Test
    fun appOutdatedCheckBothWays() = runBlocking {
        val version = BelmelorConstants.App.VERSION_NAME
        BelmelorConstants.App.VERSION_NAME = "1.4.2"
        try {
            // An SDK is built first, so the global Koin context holds the use case.
            Repos.sdk(Repos.newUser())
            val useCase = GlobalContext.get().get<IsAppOutdatedUseCase>()
            // Parts compare as numbers, so 1.4.2 is below 1.4.10.
            TestSdk.backend.minimumAndroidVersion = "1.4.10"
            // last() waits for the flow to complete and keeps only its final value.
            val outdated = useCase().last()
            assertTrue(outdated is Resource.Success)
            assertEquals(TestSdk.backend.androidUpdateUrl, outdated.data)

            // A minimum equal to the app's version counts as current.
            TestSdk.backend.minimumAndroidVersion = "1.4.2"
            val current = useCase().last()
            assertTrue(current is Resource.Success)
            assertNull(current.data)
        } finally {
            BelmelorConstants.App.VERSION_NAME = version
            // A minimum of 0.0.0 lets any app version pass in later tests.
            TestSdk.backend.minimumAndroidVersion = "0.0.0"
        }
    }
}
