package ai.belmelor.core

import ai.belmelor.core.api.models.DownloadResult
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntryType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * Downloads the PLY file for a shipment scan, reporting download progress as it streams in.
 * While downloading, it emits [DownloadResult.Progress] with bytes received soFar and total contentLength (null if unknown).
 * When finished, it emits a single [DownloadResult.Complete] with the raw PLY bytes.
 * On failure, it retries up to [maxAttempts] times (waiting [retryDelayMs] between attempts), then emits a final exception.
 *
 * If the device runs out of memory while downloading, the flow is closed with an exception saying the scan is too large.
 *
 * @param shipmentScanId The id of the shipment scan to fetch.
 * @param maxAttempts The total number of attempts before emitting final exception.
 * @param retryDelayMs The delay between retry attempts in milliseconds. Default is 1000L.
 * @return A [Flow] that emits [DownloadResult.Progress] updates and a single [DownloadResult.Complete] result containing the raw bytes of the downloaded PLY file.
 */
fun downloadPlyWithProgress(
    shipmentScanId: String,
    maxAttempts: Int,
    retryDelayMs: Long = 1000L
): Flow<DownloadResult> = channelFlow {
    // OutOfMemoryError is an Error, not an Exception, so the inner catch never sees it. It skips
    // the retries and ends the flow at once.
    try {
        var lastException: Exception? = null

        repeat(maxAttempts) { attempt ->
            try {
                val entries = Belmelor.instance.shipments.fetchShipmentEntries(shipmentScanId).getOrThrow()
                val plyEntry = entries.firstOrNull { it.type == ShipmentEntryType.PLY }
                    ?: throw Exception("No PLY entry found.")

                // Progress from a failed attempt has already been sent, so after a retry the
                // collector may see soFar start again from zero.
                val bytes = Belmelor.instance.shipments.downloadPLYFile(plyEntry.storage_path) { bytesRead, contentLength ->
                    // Here we 'send' the progress updates inside the flow we are building.
                    send(DownloadResult.Progress(bytesRead = bytesRead, contentLength = contentLength))
                }.getOrThrow()

                Log.d("BelmelorSdk", "Downloaded PLY file: ${bytes.size} bytes")

                // Send the final result
                send(DownloadResult.Complete(bytes))
                // This leaves the whole channelFlow builder, so the remaining attempts and the
                // final throw after the loop never run.
                return@channelFlow
            } catch (e: Exception) {
                lastException = e
                Log.d("BelmelorSdk", "Failed to fetch ply bytes (attempt ${attempt + 1}/$maxAttempts): ${e.message}")
                if (attempt < maxAttempts - 1) {
                    // There is no wait after the last attempt, so the final failure is reported
                    // without an extra delay.
                    delay(retryDelayMs)
                }
            }
        }

        // lastException stays null only when maxAttempts is zero or negative, because repeat then
        // runs no attempts.
        throw lastException ?: Exception("Failed to fetch ply bytes after $maxAttempts attempts")
    } catch (e: OutOfMemoryError) {
        Log.e("BelmelorSdk", "Out of memory while downloading PLY file", e)
        // Closing with an exception makes collection end with this message instead of the raw
        // error.
        close(Exception("This scan is too large to display on this device."))
    }
}

/**
 * Downloads and returns the raw PLY bytes for a completed [ObjectCapture.Processed] scan, reporting progress as it downloads.
 * While downloading, it emits [DownloadResult.Progress] with bytes received soFar and total contentLength (null if unknown).
 * When finished, it emits a single [DownloadResult.Complete] with the raw PLY bytes.
 * On failure, it retries up to [maxAttempts] times (waiting ~1 second between attempts), then emits a final exception.
 *
 * If this scan failed during processing, it will throw an exception immediately without attempting to fetch the bytes.
 *
 * @param maxAttempts The total number of attempts before emitting final exception. Default is 3.
 * @return A [Flow] that emits [DownloadResult.Progress] updates and a single [DownloadResult.Complete] result containing the raw bytes of the downloaded PLY file.
 */
fun Belmelor.ObjectCapture.Processed.fetchPlyBytesWithProgress(maxAttempts: Int = 3): Flow<DownloadResult> {
    return if (this.status == "error") {
        // The exception is thrown only when the flow is collected, not when this function is
        // called.
        flow {
            throw Exception(
                "This scan failed to processed, so it's bytes cannot be fetched."
            )
        }
    } else {
        downloadPlyWithProgress(shipmentScanId, maxAttempts)
    }
}

/**
 * Downloads and returns the raw PLY bytes for a completed [ObjectCapture.Processed] scan.
 * On failure, it retries up to [maxAttempts] times (waiting ~1 second between attempts), then rethrows the last exception.
 *
 * If this scan failed during processing, it will throw an exception without attempting to fetch the bytes.
 *
 * @param maxAttempts The total number of attempts before rethrowing the last exception. Default is 3.
 * @return The raw bytes of the downloaded PLY file.
 * @throws Exception if the scan failed during processing or if fetching fails after all attempts.
 */
suspend fun Belmelor.ObjectCapture.Processed.fetchPlyBytes(maxAttempts: Int = 3): ByteArray {
    // first() stops collecting once Complete arrives, and progress values are dropped. Any
    // exception from the flow is rethrown here.
    val result = this.fetchPlyBytesWithProgress(maxAttempts)
        .filterIsInstance<DownloadResult.Complete>()         // cast or filter to DownloadResult.Complete
        .first()                                             // get the first (only) DownloadResult

    return result.bytes
}
