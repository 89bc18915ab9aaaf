/*
 * Logs every upload status the flow emits, writing only its stage, or null when no status is
 * present.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import kotlinx.coroutines.flow.FlowCollector

internal object CurrentStatusCollector :
    FlowCollector<ShipmentUploadService.CurrentStatus?> {
    override suspend fun emit(currentStatus: ShipmentUploadService.CurrentStatus?) {
        Log.d("ShipmentUploadService", "New upload status: ${currentStatus?.stage}")
    }
}
