/*
 * Builds metadata from a shipment tree's last scan, or null when it has none or conversion throws.
 */
@file:JvmName("PLYMetadataKt")

package ai.belmelor.core.files

import ai.belmelor.core.shipments.models.ShipmentTree

fun ShipmentTree.toPLYMetadata(): PLYMetadata? {
    return try {
        this.scans.lastOrNull()?.let { PLYMetadata(it) }
    } catch (e: Exception) {
        null
    }
}
