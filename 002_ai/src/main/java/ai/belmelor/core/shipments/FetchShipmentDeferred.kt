/*
 * Fetches one shipment record by id from the API service, rethrowing any failure.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentRO

internal suspend fun fetchShipmentDeferred(
    repository: ShipmentsRepositoryImpl,
    shipmentId: String
): ShipmentRO = repository.fortressApiService.fetchShipment(shipmentId).getOrThrow()
