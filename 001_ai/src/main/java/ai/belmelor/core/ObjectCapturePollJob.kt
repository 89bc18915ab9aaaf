/*
 * Handles one finished object-capture upload by checking that its queue entry maps to a shipment
 * and scan. If results are wanted, it waits for the shipment's scans to finish processing. It then
 * emits one Processed record joining the raw capture's metadata with the matching scan's results.
 */
package ai.belmelor.core

import ai.belmelor.core.shipments.ShipmentUploadService
import java.util.Date

internal class ObjectCapturePollJob(
    private val session: BelmelorSdk.ObjectCaptureSessionImpl,
    private val queueId: String,
) {
    suspend fun execute() {
        val status = session.uploadService.allStatuses.value[queueId]
        val shipmentId = status?.shipmentId

        // Unlike the document collector, a bad status throws here, so the caller's Deferred fails
        // instead of the item being skipped.
        if (status?.stage != ShipmentUploadService.Stage.Object.FINISHED
            || shipmentId == null
            || status.scanId == null) {
            throw Exception("Queue item finished without mapping to a shipment ID or scan ID.")
        }

        // With fetching turned off, the status checks above still run but nothing is emitted.
        if (!session.fetchProcessedResults) return

        val scans = session.shipmentsRepository.pollShipmentTillProcessed(shipmentId).getOrThrow()
        // This throws if the polled scans lack the scan ID recorded in the status.
        val scan = scans.first { s -> s.id == status.scanId }
        // Capture metadata comes from the raw capture for this queue ID; this throws if there is none.
        val raw = session._capturesRaw.value.first { r -> r.queueId == queueId }

        // Missing scan fields fall back to the current time, the status "unknown" and a confidence
        // of 0.0.
        session._capturesProcessed.emit(listOf(
            Belmelor.ObjectCapture.Processed(
                queueId = raw.queueId,
                sessionId = raw.sessionId,
                barcodes = raw.barcodes,
                location = raw.location,
                images = raw.images,
                captureStartedAt = raw.captureStartedAt,
                captureCompletedAt = raw.captureCompletedAt,
                shipmentId = scan.shipment_id,
                scanId = scan.id,
                updatedAt = scan.updated_at?.let { ai.belmelor.core.common.extensions.Date(it) } ?: Date(),
                status = scan.status ?: "unknown",
                dimensioningPipelineConfidence = scan.dimensioningPipelineConfidence ?: 0.0
            )
        ))
    }
}
