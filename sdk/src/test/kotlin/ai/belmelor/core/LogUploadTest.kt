package ai.belmelor.core

import ai.belmelor.core.common.Log
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {
    @Test
    fun sealedLogFilesReachTheServerOnceTheSdkIsBuilt() {
        TestSdk.build()
        val dir = TestSdk.context.filesDir.resolve("logs").apply { mkdirs() }
        Log.startWriting(dir.path)
        Log.i("Host", "hello from the log file")
        // Stopping seals the file, and sealed files are uploaded in the background.
        Log.stopWriting()
        // The entry is found by its text, since other log lines may also arrive. The level is
        // uppercased before comparing, so "info" and "INFO" both pass.
        TestSdk.idleUntil { TestSdk.backend.receivedLogs.any { it["message"]?.jsonPrimitive?.content?.contains("hello from the log file") == true } }
        val entry = TestSdk.backend.receivedLogs.first { it["message"]!!.jsonPrimitive.content.contains("hello from the log file") }
        assertEquals("INFO", entry["log_level"]?.jsonPrimitive?.content?.uppercase())
    }
}
