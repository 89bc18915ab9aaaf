/*
 * Turns lists of shipment scans into processed-capture results for an object capture session. It
 * keeps only the scans linked in scanIdToRawData and records each one's last status in
 * previousStatuses. It emits only when a processed scan's status has changed. Once all linked
 * scans are processed, it stops polling and cancels the monitoring job.
 */
package ai.belmelor.core

import ai.belmelor.core.common.Log
import ai.belmelor.core.common.extensions.Date
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.flow.FlowCollector

internal class ScanCollector(
    private val impl: BelmelorSdk.ObjectCaptureSessionImpl
) : FlowCollector<List<ShipmentScan>> {

    override suspend fun emit(scans: List<ShipmentScan>) {
        var shouldEmit = false

        // Only scans linked to a capture, sorted by created_at.
        val relevantScans = scans
            .filter { it.id in impl.scanIdToRawData.keys }
            .sortedBy { it.created_at }

        for (scan in relevantScans) {
            // A scan seen for the first time has no stored status, so a scan that arrives already
            // processed counts as changed and triggers an emit.
            val previousStatus = impl.previousStatuses[scan.id]
            val statusChanged = previousStatus != scan.status
            impl.previousStatuses[scan.id] = scan.status ?: "unknown"
            if (scan.isProcessed && statusChanged) {
                shouldEmit = true
            }
        }

        if (shouldEmit) {
            // The list holds every processed linked scan in created_at order, not only the changed
            // ones; updatedAt falls back to the current time when updated_at is null.
            val orderedResults = relevantScans
                .filter { it.isProcessed }
                .mapNotNull { scan ->
                    impl.scanIdToRawData[scan.id]?.let {
                        Belmelor.ObjectCapture.Processed(
                            sessionId = it.sessionId,
                            barcodes = it.barcodes,
                            location = it.location,
                            images = it.images,
                            captureStartedAt = it.captureStartedAt,
                            captureCompletedAt = it.captureCompletedAt,
                            shipmentId = scan.shipment_id,
                            shipmentScanId = scan.id,
                            updatedAt = scan.updated_at?.let { s -> Date(s) } ?: java.util.Date(),
                            status = scan.status ?: "unknown",
                            data = null,
                        )
                    }
                }

            impl._capturesProcessed.emit(orderedResults)
        }

        // Stop polling if all scans are processed
        val allProcessed = relevantScans
            .filter { it.isProcessed }
            .map { it.id }
            .containsAll(impl.scanIdToRawData.keys)

        // The isNotEmpty check matters because containsAll of an empty key set is always true,
        // which would otherwise cancel monitoring before any capture is linked.
        if (allProcessed && impl.scanIdToRawData.isNotEmpty()) {
            impl.uploadService.stopPollingForProcessingScans()
            impl.monitoringJob?.cancel()
            Log.d("BelmelorSdk", "Canceling monitoring")
            impl.monitoringJob = null
        }
    }
}
