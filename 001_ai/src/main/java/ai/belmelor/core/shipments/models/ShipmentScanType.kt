/*
 * Models the kind of a shipment scan as a closed set of singleton objects that act like an enum,
 * each with a lowercase wire value, an uppercase name and an ordinal. The three document kinds
 * share the DocumentType subclass, so one type check covers all of them. The companion offers
 * enum-style constants, values, valueOf by name, and fromValue by wire value, which falls back to
 * Unknown instead of throwing.
 */
package ai.belmelor.core.shipments.models

sealed class ShipmentScanType(open val value: String) {
    abstract val name: String
    abstract val ordinal: Int

    data object Object : ShipmentScanType("object") {
        override val name = "OBJECT"
        override val ordinal = 0
    }

    data object Unknown : ShipmentScanType("") {
        override val name = "UNKNOWN"
        override val ordinal = 4
    }

    sealed class DocumentType(override val value: String) : ShipmentScanType(value) {
        data object PICK_TICKET : DocumentType("pick_ticket") {
            override val name = "PICK_TICKET"
            override val ordinal = 1
        }

        data object BILL_OF_LADING : DocumentType("bill_of_lading") {
            override val name = "BILL_OF_LADING"
            override val ordinal = 2
        }

        data object DOCUMENT : DocumentType("document") {
            override val name = "DOCUMENT"
            override val ordinal = 3
        }
    }

    companion object {
        val PICK_TICKET: DocumentType.PICK_TICKET
            get() = DocumentType.PICK_TICKET

        val BILL_OF_LADING: DocumentType.BILL_OF_LADING
            get() = DocumentType.BILL_OF_LADING

        val DOCUMENT: DocumentType.DOCUMENT
            get() = DocumentType.DOCUMENT

        val OBJECT: Object
            get() = Object

        val UNKNOWN: Unknown
            get() = Unknown

        /**
         * The array order matches the ordinals 0 through 4.
         */
        fun values(): Array<ShipmentScanType> =
            arrayOf(OBJECT, PICK_TICKET, BILL_OF_LADING, DOCUMENT, UNKNOWN)

        /**
         * Matching is exact and case-sensitive: "OBJECT" resolves, while "object" throws
         * IllegalArgumentException.
         */
        fun valueOf(name: String): ShipmentScanType =
            when (name) {
                "OBJECT" -> OBJECT
                "PICK_TICKET" -> PICK_TICKET
                "BILL_OF_LADING" -> BILL_OF_LADING
                "UNKNOWN" -> UNKNOWN
                "DOCUMENT" -> DOCUMENT
                else -> throw IllegalArgumentException("No constant with name $name")
            }

        /** Maps a wire value to its scan type; unrecognised values map to [Unknown]. */
        fun fromValue(value: String): ShipmentScanType =
            when (value) {
                // For example, "bill_of_lading" yields BILL_OF_LADING, but "OBJECT" matches no
                // wire value and yields Unknown.
                PICK_TICKET.value -> PICK_TICKET
                Object.value -> Object
                BILL_OF_LADING.value -> BILL_OF_LADING
                DOCUMENT.value -> DOCUMENT
                else -> Unknown
            }
    }
}
