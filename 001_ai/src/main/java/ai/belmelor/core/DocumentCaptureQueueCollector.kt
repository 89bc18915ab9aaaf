/*
 * Each time the upload queue emits, every queue ID the document session tracks is checked, and
 * those no longer queued are handled one after another. For each such item, the stored status
 * gives the shipment and scan, the shipment gives its document job, and that job is waited on
 * before its parsed document is published.
 */
package ai.belmelor.core

import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.ShipmentUploadService
import kotlinx.coroutines.flow.FlowCollector

internal class DocumentCaptureQueueCollector(
    private val session: BelmelorSdk.DocumentCaptureSessionImpl,
): FlowCollector<List<ShipmentUploadService.Queued>> {
    override suspend fun emit(queue: List<ShipmentUploadService.Queued>) {
        for (queueId in session.queueIds) {
            // Only items that have left the upload queue are looked at.
            if (queue.none { s -> s.id.toString() == queueId }) {
                val status = session.uploadService.allStatuses.value[queueId]
                val shipmentId = status?.shipmentId
                val scanId = status?.scanId

                // A missing status, a stage other than document FINISHED, or a missing shipment or
                // scan ID skips only this item, with a warning.
                if (status?.stage != ShipmentUploadService.Stage.Document.FINISHED
                    || shipmentId == null
                    || scanId == null) {
                    Log.w(
                        "BelmelorSdk",
                        "Queue item finished without mapping to a shipment ID or scan ID."
                    )
                    continue
                }

                // The cached shipment list is tried first, and the shipment is fetched only when
                // absent; a failed fetch throws out of emit.
                val shipment = session.shipmentsRepository.shipments.value.find { s -> s.id == shipmentId }
                    ?: session.shipmentsRepository.fetchShipmentAndScans(shipmentId).getOrThrow().first
                val documentJobId = shipment.pickTicketJobId
                if (documentJobId == null) {
                    Log.d("BelmelorSdk", "No document job ID associated with the shipment.")
                    continue
                }

                session.documentsRepository.pollJobTillProcessed(documentJobId)
                // This assigns rather than appends, so each handled item replaces the earlier
                // value, and a job with no upload status leaves an empty list.
                session._documentProcessed.value = listOfNotNull(
                    session.documentsRepository.uploadStatuses.value[documentJobId]?.toParsedDocument(shipmentId, scanId)
                )
            }
        }
    }
}
