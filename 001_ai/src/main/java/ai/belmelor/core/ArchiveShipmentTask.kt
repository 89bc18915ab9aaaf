/*
 * Archives one shipment by id through the SDK's shipments component.
 */
package ai.belmelor.core

private suspend fun archiveShipmentTask(
    sdk: BelmelorSdk,
    shipmentId: String,
) {
    sdk.shipments.archiveShipment(shipmentId)
}
