/*
 * Picks the OBJECT-type scans stored under a shipment's id; a null shipment or a missing map entry
 * yields an empty list.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType

internal fun scansForShipment(shipment: Shipment?, scansMap: Map<String, List<ShipmentScan>>): List<ShipmentScan> =
    shipment?.id?.let { scansMap[it]?.filter { scan -> scan.scan_type == ShipmentScanType.OBJECT } } ?: listOf()
