/*
 * Turns the last scan of a ShipmentTree into PLYMetadata, with the barcodes taken from the whole
 * shipment. It returns null when there are no scans or when any step throws.
 */
@file:JvmName("PLYMetadataKt")

package ai.belmelor.core.files

import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ShipmentTree

/**
 * Convert ShipmentTree to PLYMetadata for the most recent scan
 */
fun ShipmentTree.toPLYMetadata(): PLYMetadata? {
    // Any exception during the conversion gives the same null result as an empty scan list, so
    // callers cannot tell the two cases apart.
    return try {
        val mostRecentScan = scans.lastOrNull()
        if (mostRecentScan != null) {
            // vertexCount, palletCount and the rotation matrix keep their defaults (0, 1 and
            // identity). Missing sides become 0, which makes the volume 0.
            PLYMetadata(
                weight = mostRecentScan.weight,
                dimensions = Point3(
                    x = mostRecentScan.width ?: 0f,
                    y = mostRecentScan.height ?: 0f,
                    z = mostRecentScan.depth ?: 0f
                ),
                volume = (mostRecentScan.width ?: 0f) *
                        (mostRecentScan.height ?: 0f) *
                        (mostRecentScan.depth ?: 0f),
                estFreightClass = mostRecentScan.freight_class,
                location = if (mostRecentScan.latitude != null && mostRecentScan.longitude != null) {
                    // Built only when both coordinates exist, so a half-filled location stays
                    // null.
                    LocationData(
                        latitude = mostRecentScan.latitude.toDouble(),
                        longitude = mostRecentScan.longitude.toDouble()
                    )
                } else null,
                barcodes = shipment.barcodes?.values?.flatMap { barcodeList ->
                    barcodeList.map { it.toBaseBarcode() }
                } ?: emptyList()
            )
        } else null
    } catch (e: Exception) {
        // The exception is discarded without being logged.
        null
    }
}
