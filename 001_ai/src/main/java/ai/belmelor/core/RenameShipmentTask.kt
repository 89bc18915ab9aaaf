/*
 * Renames one shipment to the given title through the SDK's shipments component.
 */
package ai.belmelor.core

private suspend fun renameShipmentTask(
    sdk: BelmelorSdk,
    shipmentId: String,
    title: String,
) {
    sdk.shipments.renameShipment(shipmentId, title)
}
