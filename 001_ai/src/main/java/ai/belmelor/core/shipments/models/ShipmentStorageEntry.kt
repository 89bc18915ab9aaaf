/*
 * Pairs a shipment entry with a storage object; neither has a default.
 */
package ai.belmelor.core.shipments.models

data class ShipmentStorageEntry(
    val entry: ShipmentEntry,
    val storageObject: StorageObject,
)
