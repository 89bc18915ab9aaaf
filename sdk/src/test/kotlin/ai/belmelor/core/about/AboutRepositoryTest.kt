package ai.belmelor.core.about

import ai.belmelor.core.TestSdk
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.ntep.DisplayMetrics
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutRepositoryTest {

    @After
    fun restoreDefaults() {
        TestSdk.backend.setEventLogParams(24, 72, 2)
        DisplayMetrics.setNtepMetrics(24f, 72f, 2f)
    }

    @Test
    fun aboutShowsVersionCertificateAndEventLogs() = runBlocking {
        // These values differ from the defaults, so 80 and 1 read back below can only come from
        // this call.
        TestSdk.backend.setEventLogParams(20, 80, 1)
        val about = TestSdk.build().about
        val certificate = about.ntepCertificate

        assertEquals(BelmelorConstants.App.VERSION_NAME, about.version)
        assertEquals("26-049", certificate.certificationNumber)
        // The labels are checked with containsAll, so extra or reordered entries still pass.
        certificate.refreshEventLogs()
        assertTrue(certificate.eventLogs.value.map { it.label }.containsAll(listOf("Min range", "Max range", "D Value")))
        certificate.refreshPrecision()
        assertEquals(1f, DisplayMetrics.d)
        assertEquals(80f, DisplayMetrics.max)

        assertTrue(certificate.emailEventLogs("auditor@example.com").getOrThrow())
        assertTrue("auditor@example.com" in TestSdk.backend.sentEventLogEmails)
    }
}
