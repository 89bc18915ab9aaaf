package ai.belmelor.core.shipments.models

import java.util.Locale
import kotlin.time.Instant
import kotlinx.serialization.json.Json

/**
 * A "tree" view of a shipment, combining:
 * - The shipment itself
 * - Its scans
 * - The most recent entries
 * - Any sharing relationships for this shipment
 */
data class ShipmentTree(
    val shipment: Shipment,
    val scans: List<ShipmentScan> = emptyList(),
    val recentEntries: List<ShipmentEntry> = emptyList(),
    val isShared: Boolean = false,
    val sharedByMeLinks: List<ShipmentSharing> = emptyList(),
    val sharedWithMeLinks: List<ShipmentSharing> = emptyList()
) {
    // Cache for parsed dates to avoid re-parsing
    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val dateFormatCache = mutableMapOf<String, Instant?>()
        private const val MAX_CACHE_SIZE = 1000
    }

    /**
     * Constructor for creating ShipmentTree from per-shipment maps of scans and entries.
     * Pick ticket scans are left out; sharing links are narrowed to this shipment.
     */
    constructor(
        shipment: Shipment,
        scansMap: Map<String, List<ShipmentScan>>,
        entriesMap: Map<String, List<ShipmentEntry>>,
        sharingLinks: ShipmentSharingLinks,
        isShared: Boolean
    ) : this(
        shipment = shipment,
        scans = scansMap[shipment.id]?.filter { scan ->
            // Check if this is NOT a pick ticket scan
            !scan.isPickTicketScan
        } ?: emptyList(),
        recentEntries = entriesMap[shipment.id] ?: emptyList(),
        isShared = isShared,
        sharedByMeLinks = sharingLinks.sharedByMe.filter { it.shipment_id == shipment.id },
        sharedWithMeLinks = sharingLinks.sharedWithMe.filter { it.shipment_id == shipment.id }
    )
    // Scans that are not document scans
    val objectScans: List<ShipmentScan> = scans.filter { it.isDocumentScan.not() }
    // Cache for barcodes list (computed once)
    val barcodes: List<Barcode>? by lazy {
        // Merges every barcode group into one list; null when the shipment has no barcode map.
        shipment.barcodes?.values?.flatten()
    }
    // Cache for images list (computed once)
    val images: List<ShipmentEntry>? by lazy {
        recentEntries.filter {
            // Locale.ROOT keeps the match independent of the device locale. Substring matching
            // lets values like "image/jpeg" or "JPG" match.
            val lower = it.type.value.lowercase(Locale.ROOT)
            lower.contains("jpg") || lower.contains("png") || lower.contains("jpeg")
        }
    }
    // Cache for thumbnail entry (computed once)
    val recentThumbnailEntry: ShipmentEntry? by lazy {
        recentEntries.firstOrNull { entry ->
            val lower = entry.type.value.lowercase(Locale.ROOT)
            // Matches the same "jpg", "png" and "jpeg" substrings as images, so any entry in
            // images can be picked as the thumbnail.
            lower.contains("jpg") || lower.contains("png") || lower.contains("jpeg")
        }
    }

    val fileName: String get() = shipment.title

    val displayName: String get() {
        return shipment.title
    }

    val dateCreated: String get() = shipment.created_at

    /**
     * Falls back to the creation time when the shipment was never updated.
     */
    val dateUpdated: String get() = shipment.updated_at ?: shipment.created_at

    val storageLocationType: String get() = "supabase"

    /**
     * Always true, since storageLocationType is fixed to "supabase".
     */
    val isCloudBased: Boolean get() = storageLocationType == "supabase"

    val createdAt: Instant? get() {
        return parseDateWithCache(shipment.created_at)
    }

    private fun parseDateWithCache(dateString: String): Instant? {
        // Only cache if we haven't exceeded max size
        return if (dateFormatCache.size < MAX_CACHE_SIZE) {
            // The cache is shared by every ShipmentTree and also stores null for unparseable
            // strings, so a bad date is never re-parsed while it stays cached.
            dateFormatCache.getOrPut(dateString) {
                try {
                    Instant.parse(dateString)
                } catch (e: Exception) {
                    null
                }
            }
        } else {
            // Once 1000 distinct strings are cached, new strings are parsed on every call and not
            // stored.
            try {
                Instant.parse(dateString)
            } catch (e: Exception) {
                null
            }
        }
    }

    val warnings: List<String>? get() = emptyList()

    val totalScans: Int get() = scans.size

    val isSharedByMe: Boolean get() = sharedByMeLinks.isNotEmpty()

    val isSharedWithMe: Boolean get() = sharedWithMeLinks.isNotEmpty()

    val hasAnySharing: Boolean get() = isSharedByMe || isSharedWithMe
}
