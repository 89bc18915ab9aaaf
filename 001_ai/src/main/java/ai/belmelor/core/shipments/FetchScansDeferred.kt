/*
 * Loads one shipment's scans; getOrThrow turns a failed API result into a thrown exception.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentScanRO

internal suspend fun ShipmentsRepositoryImpl.fetchScansDeferred(shipmentId: String): List<ShipmentScanRO> =
    fortressApiService.fetchShipmentScans(shipmentId).getOrThrow()
