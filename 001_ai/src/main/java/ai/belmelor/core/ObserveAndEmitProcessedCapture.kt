package ai.belmelor.core

import ai.belmelor.core.shipments.ShipmentUploadService
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Waits until the upload has created a scan, links the raw capture to that scan
 * and starts the monitoring loop if it is not running.
 */
internal class ObserveAndEmitProcessedCapture(
    private val uploadSession: StateFlow<ShipmentUploadService.UploadScannerResult>,
    private val impl: BelmelorSdk.ObjectCaptureSessionImpl,
    private val rawCapture: Belmelor.ObjectCapture.Raw
) {

    suspend operator fun invoke() {
        // 1. Wait for the scan to be created
        val result = uploadSession.first {
            // Suspends until a CREATE_SCAN change arrives; states carrying any other change are
            // skipped.
            it.latestChange == ShipmentUploadService.UploadScannerResult.Change.CREATE_SCAN
        }

        // 2. Link the Data
        val newScan = result.scan ?: impl.uploadService.scans.value.lastOrNull()

        if (newScan != null) {
            impl.scanIdToRawData[newScan.id] = rawCapture
        } else {
            return
        }

        // 3. Kickstart the Monitoring Loop (if not already running)
        if (impl.monitoringJob?.isActive != true) {
            impl.startMonitoringLoop()
        }
    }
}
