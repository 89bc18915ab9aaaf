/*
 * Asks the API for the most recent snapshots of the given shipments in one call, as a list per map
 * key.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentEntryRO

internal suspend fun ShipmentsRepositoryImpl.fetchJpgSnapshots(
    shipmentIds: List<String>,
): Result<Map<String, List<ShipmentEntryRO>>> =
    fortressApiService.fetchMostRecentShipmentSnapshots(shipmentIds)
