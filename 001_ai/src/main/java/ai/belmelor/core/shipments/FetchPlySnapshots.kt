/*
 * Asks the API for the most recent entries of the given shipments, passing "ply", with one entry
 * per map key.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentEntryRO

internal suspend fun ShipmentsRepositoryImpl.fetchPlySnapshots(
    shipmentIds: List<String>,
): Result<Map<String, ShipmentEntryRO>> =
    fortressApiService.fetchMostRecentShipmentEntries(shipmentIds, "ply")
