/*
 * Archives the scan at an index of the service's current scan list, logging any failure as a
 * warning instead of rethrowing it.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log

internal suspend fun ShipmentUploadServiceImpl.archiveShipmentScan(index: Int) {
    try {
        if (index < scans.value.size && index >= 0) {
            val s = scans.value[index]
            // A failed Result is thrown so that it reaches the catch below
            shipmentsRepository.archiveShipmentScan(s.id).getOrThrow()
            Log.d("ShipmentUploadService", "Successfully archived shipment")
        } else throw IndexOutOfBoundsException("No scan with index $index found.")
    } catch (e: Exception) {
        Log.w("ShipmentUploadService", "Failed to archive shipment: $e")
    }
}
