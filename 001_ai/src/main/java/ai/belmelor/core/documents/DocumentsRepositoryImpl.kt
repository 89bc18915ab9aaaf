/*
 * Creates and uploads documents through FortressApiService, and keeps the latest status of each
 * upload job in a StateFlow map. fetchDocumentUploadJobStatus answers from that map once a job has
 * finished, and otherwise asks the API and stores each successful answer. pollJobTillProcessed
 * runs one shared polling coroutine per job id for all concurrent callers. Two maps guarded by a
 * mutex track this: job id to Deferred, and Deferred to the number of waiting callers. Polling
 * pauses while offline, backs off after errors and stops after a fixed window.
 */
package ai.belmelor.core.documents

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.models.Document
import ai.belmelor.core.documents.models.DocumentInput
import ai.belmelor.core.documents.models.DocumentUploadJob
import ai.belmelor.core.documents.models.DocumentUploadJobStatus
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DocumentsRepositoryImpl(
    val fortressApiService: FortressApiService,
    val networkMonitor: NetworkMonitor,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val pollingScope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob()),
) : DocumentsRepository {
    companion object {
        const val TAG = "DocumentsRepository"
    }

    /**
     * A second caller for a job id that is already polling awaits this same Deferred instead of
     * starting another poll.
     */
    private val pollingJobs = mutableMapOf<String, Deferred<Result<DocumentUploadJobStatus>>>()
    private val pollingLock = Mutex()
    /**
     * Counts the callers awaiting each Deferred, so the poll is cancelled only when the last one
     * leaves.
     */
    private val pollingWaiters = mutableMapOf<Deferred<Result<DocumentUploadJobStatus>>, Int>()

    /**
     * Used as milliseconds by withTimeoutOrNull: 5 * 60 * 1000 = 300000.
     */
    val PROCESSING_WINDOW_MS = 5 * 60 * 1000 // Time window for document upload job status to become ready - 5 minutes

    private val _uploadStatuses = MutableStateFlow<Map<String, DocumentUploadJobStatus>>(mutableMapOf())
    override val uploadStatuses: StateFlow<Map<String, DocumentUploadJobStatus>> = _uploadStatuses.asStateFlow()

    override suspend fun createDocumentEntry(documentInput: DocumentInput): Result<Document> {
        return fortressApiService.createDocument(documentInput)
    }

    override suspend fun uploadDocument(scanId: String, imageBytes: ByteArray): Result<DocumentUploadJob> {
        return fortressApiService.uploadDocument(scanId, imageBytes).map { upload -> upload.toDocumentUploadJob() }
    }

    override suspend fun fetchDocumentUploadJobStatus(documentJobId: String): Result<DocumentUploadJobStatus> {
        // A status that is no longer processing counts as final and is returned without a request;
        // a processing one is fetched again.
        _uploadStatuses.value[documentJobId]?.takeIf { !it.isProcessing }?.let { processedUploadStatus ->
            return Result.success(processedUploadStatus)
        }

        // The merge replaces any earlier status for the same id, and update retries if another
        // coroutine writes the map at the same time.
        return fortressApiService.getJobStatus(documentJobId).map { it.toJobStatus() }.onSuccess { status ->
            _uploadStatuses.update { currentStatuses ->
                (currentStatuses + mapOf(documentJobId to status)).toMutableMap()
            }
        }
    }

    override suspend fun pollJobTillProcessed(
        jobId: String,
        interval: Long
    ): Result<DocumentUploadJobStatus> {
        val deferred = pollingLock.withLock {
            pollingJobs.getOrPut(jobId) {
                // Only the first caller's interval is used; later callers for the same id join
                // this Deferred, and their interval is ignored.
                pollingScope.async {
                    var currentInterval = interval
                    var lastException: Exception? = null

                    withTimeoutOrNull(PROCESSING_WINDOW_MS.milliseconds) {
                        while (isActive) {
                            if (!networkMonitor.isConnected.value) {
                                Log.d(TAG, "No network, awaiting connectivity for job $jobId")
                                networkMonitor.awaitConnected()
                                Log.d(TAG, "Network restored, resuming polling for job $jobId")
                                // Backoff built up before the outage is dropped once the network
                                // returns.
                                currentInterval = interval
                            }

                            try {
                                Log.d(TAG, "Polling document job with id $jobId")
                                val status = fetchDocumentUploadJobStatus(jobId).getOrThrow()

                                if (!status.isProcessing) {
                                    return@withTimeoutOrNull Result.success(status)
                                }

                                currentInterval = interval
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.w(TAG, "Error polling document job status for $jobId", e)
                                lastException = e
                                // With interval 1000 the waits after repeated errors are 1500,
                                // 2250, 3375 and so on, capped at 10000; the next success resets
                                // the wait.
                                currentInterval = minOf((currentInterval * 1.5).toLong(), 10000)
                            }

                            delay(currentInterval)
                        }
                        // The loop ends only through return or cancellation, so null here means
                        // the window ran out. The elvis then fails with the last error, or with a
                        // timeout error if there was none.
                        null
                    } ?: Result.failure(
                        lastException ?: Exception("Polling timed out after ${PROCESSING_WINDOW_MS}ms")
                    )
                }
            }.also { pollingWaiters[it] = (pollingWaiters[it] ?: 0) + 1 }
        }

        return try {
            deferred.await()
        } finally {
            // The poll is cancelled only when its last waiter leaves before it finishes. The entry
            // is dropped only once the poll has finished or been cancelled, so a later call starts a
            // new poll. The maps are only touched under pollingLock.
            pollingLock.withLock {
                // The default of 1 makes a missing entry count as this caller alone.
                val waiters = (pollingWaiters[deferred] ?: 1) - 1
                if (waiters > 0) {
                    pollingWaiters[deferred] = waiters
                } else {
                    pollingWaiters.remove(deferred)
                    deferred.cancel()
                }
                // While other waiters remain and the poll is still running, the entry stays for
                // them.
                if (deferred.isCancelled || deferred.isCompleted) {
                    pollingJobs.remove(jobId)
                }
            }
        }
    }
}
