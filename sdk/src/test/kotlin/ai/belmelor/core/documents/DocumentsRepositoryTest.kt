/*
 * Follows one document from upload through job polling and parsing to filing, all against the test
 * backend. uploadDocument returns a job id. pollJobTillProcessed waits for that job and records
 * its final status in uploadStatuses. toParsedDocument and createDocumentEntry then turn the
 * status into a filed document, which is checked against what the backend stored.
 */
package ai.belmelor.core.documents

import ai.belmelor.core.TestSdk
import ai.belmelor.core.documents.models.DocumentInput
import ai.belmelor.core.repos.Repos
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentsRepositoryTest {

    @Test
    fun uploadedDocumentIsParsedAndFiled() = runBlocking {
        val user = Repos.newUser()
        val (shipmentId, scanId) = Repos.shipmentWithScan(user, "pick_ticket")
        // The job takes 300 ms, so both pollers start while it is still running.
        TestSdk.backend.jobDurationMs = 300
        val documents = Repos.sdk(user).documents

        val job = documents.uploadDocument(scanId, byteArrayOf(1, 2, 3)).getOrThrow()
        // Two callers of the same job share one poll.
        val other = async { documents.pollJobTillProcessed(job.jobId, 50) }
        val status = documents.pollJobTillProcessed(job.jobId, 50).getOrThrow()
        // Both callers receive an equal final status.
        assertEquals(status, other.await().getOrThrow())
        assertTrue(status.isCompleted)
        // The completed status is also published in uploadStatuses under its job id.
        assertEquals(status, documents.uploadStatuses.value[job.jobId])

        val parsed = status.toParsedDocument(shipmentId, scanId)
        assertEquals(job.jobId, parsed.jobId)
        assertEquals(scanId, parsed.shipmentScanId)
        // The parsed result holds exactly one handling unit, and its id must not be blank.
        assertTrue(status.resultData!!.handlingUnits.single().id.isNotBlank())

        val document = documents.createDocumentEntry(
            DocumentInput(shipmentId, "pick_ticket", scanId, job.jobId, "Ticket", data = mapOf("reference_id" to "R-1"))
        ).getOrThrow()
        assertEquals(shipmentId, document.shipmentId)
        // Reads the raw stored JSON to confirm the job id was sent with the entry.
        val stored = TestSdk.backend.documents().single { it["id"]?.jsonPrimitive?.content == document.id }
        assertEquals(job.jobId, stored["job_id"]!!.jsonPrimitive.content)
    }
}
