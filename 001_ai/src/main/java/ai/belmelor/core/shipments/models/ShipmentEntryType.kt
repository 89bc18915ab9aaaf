/*
 * Enumerates shipment entry file types, each carrying its lowercase string value.
 */
package ai.belmelor.core.shipments.models

enum class ShipmentEntryType(val value: String) {
    PLY("ply"),
    JPG("jpg"),
    UNKNOWN("");
}
