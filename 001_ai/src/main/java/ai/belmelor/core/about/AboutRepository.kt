/*
 * Declares the app-information contract: a version string plus a certificate record, whose fixed
 * fields sit beside suspend operations that refresh precision, reload event logs exposed as a
 * StateFlow, and email those logs.
 */
package ai.belmelor.core.about

import ai.belmelor.core.api.models.EventLog
import kotlinx.coroutines.flow.StateFlow

interface AboutRepository {
    val version: String
    val ntepCertificate: NtepCertificate

    abstract class NtepCertificate(
        val certificationNumber: String,
        val model: String,
        val lengthD: Float,
        val widthD: Float,
        val heightD: Float,
        val temperatureRange: ClosedRange<Int>,
        val precisionSummary: String,
        val eventLogs: StateFlow<List<EventLog>>
    ) {
        abstract suspend fun refreshPrecision()
        abstract suspend fun refreshEventLogs()
        abstract suspend fun emailEventLogs(recipient: String): Result<Boolean>
    }

    companion object {
        const val TAG = "AboutRepository"
    }

}
