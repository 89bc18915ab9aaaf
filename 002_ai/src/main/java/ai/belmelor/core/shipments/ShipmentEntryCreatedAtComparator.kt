package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.ShipmentEntry

import kotlin.comparisons.compareValues

/**
 * Little utility class to sort shipment entries by created_at
 * descending order.
 *
 */
internal class ShipmentEntryCreatedAtComparator<T> : Comparator<ShipmentEntry> {
    override fun compare(a: ShipmentEntry, b: ShipmentEntry): Int {
        // Arguments are swapped for newest first; a null created_at compares lowest, so sorts
        // last.
        return compareValues(b.created_at, a.created_at)
    }
}
