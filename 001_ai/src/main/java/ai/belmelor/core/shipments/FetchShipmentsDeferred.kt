/*
 * Loads the shipments response; getOrThrow rethrows a failed API result instead of returning it.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.ShipmentWithSharingRO

internal suspend fun ShipmentsRepositoryImpl.fetchShipmentsDeferred(): ShipmentWithSharingRO =
    fortressApiService.fetchShipments().getOrThrow()
