/*
 * Archives the given shipments in parallel and appends each outcome to the caller's lists:
 * archived shipments go to results, and a message naming the shipment and its error goes to
 * failures.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.profile.UserProfile
import ai.belmelor.core.shipments.models.Shipment

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ShipmentsRepositoryImpl.archiveShipments(
    shipmentIds: List<String>,
    profile: UserProfile,
    failures: MutableList<String>,
    results: MutableList<Shipment>,
) {
    coroutineScope {
        // Outcomes are sorted only after every call completes, in shipmentIds order, so both lists
        // keep input order.
        shipmentIds.map { shipmentId ->
            async { archiveShipmentResult(shipmentId, profile) }
        }.awaitAll().forEach { (shipmentId, result) ->
            if (result.isSuccess) {
                result.getOrNull()?.let { results += it }
            } else {
                failures += "Failed to archive shipment $shipmentId: ${result.exceptionOrNull()?.message}"
            }
        }
    }
}
