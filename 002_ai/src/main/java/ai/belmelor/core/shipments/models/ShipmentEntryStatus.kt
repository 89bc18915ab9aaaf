/*
 * Maps each shipment entry status to its lowercase string value; MANUAL_UPLOAD is the only one.
 */
package ai.belmelor.core.shipments.models

enum class ShipmentEntryStatus(val value: String) {
    MANUAL_UPLOAD("manual_upload")
}
