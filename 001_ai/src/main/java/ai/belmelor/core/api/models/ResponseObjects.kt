/*
 * Converts API response objects into the app's shipment models, and provides JSON string escape
 * helpers. Most converters copy fields one to one and convert nested objects with the other
 * converters here. The scan converter also derives reviewed dimensions, volume and freight class
 * from the raw measurements. Enum-typed fields fall back to UNKNOWN when their text matches no
 * constant. unescapeJson reverses the five escapes that escapeJson produces.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.common.extensions.toDeepMap
import ai.belmelor.core.ntep.displayDimensions
import ai.belmelor.core.ntep.displayVolume
import ai.belmelor.core.scanning.metrics.FreightClass
import ai.belmelor.core.shipments.models.Barcode
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentEntry
import ai.belmelor.core.shipments.models.ShipmentEntryType
import ai.belmelor.core.shipments.models.ShipmentScan
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.ShipmentSharing
import ai.belmelor.core.shipments.models.ShipmentWithSharing
import ai.belmelor.core.shipments.models.StorageObject

/**
 * Extension functions for converting RO models to appropriate common models
 */

fun ShipmentRO.toShipment(): Shipment = Shipment(
    id = this.id,
    title = this.title,
    created_by_id = this.created_by_id,
    created_at = this.created_at,
    updated_at = this.updated_at,
    archived = this.archived,
    barcodes = this.barcodes?.mapValues { (_, barcodes) ->
        barcodes.map { it.toBarcode() }
    },
    organization_id = this.organization_id,
    status = this.status,
    description = this.description,
    metadata = this.metadata?.toDeepMap()
)

fun ShipmentScanRO.toShipmentScan(): ShipmentScan {
    // Dimensions are only available when depth, width and height are all present
    val rawDims = if (listOf(depth, width, height).any { it == null }) {
        null
    } else {
        // The zero defaults only satisfy the type checker, since this branch runs only when none
        // of the three is null.
        Dimensions(depth ?: 0f, width ?: 0f, height ?: 0f)
    }
    // Converts meters to inches, applies displayDimensions, then converts back to meters, so the
    // reviewed sizes and volume come from the displayed values rather than the raw ones.
    val displayDims = rawDims?.let { it.metersToInches().displayDimensions().inchesToMeters() }
    val volume = displayDims?.displayVolume()
    // Volume is null whenever any dimension is missing, and that null goes straight to
    // FreightClass.from.
    val calcFreightClass = FreightClass.from(weight, volume)

    // For scan_type, valueOf throws on upper-cased text that names no constant, and runCatching
    // turns that into null; both that case and a missing scan_type become UNKNOWN.
    return ShipmentScan(
        id = this.id,
        shipment_id = this.shipment_id,
        organization_id = this.organization_id,
        title = this.title,
        reviewedWidth = displayDims?.width,
        reviewedHeight = displayDims?.height,
        reviewedDepth = displayDims?.length,
        user_width = this.user_width,
        user_height = this.user_height,
        user_depth = this.user_depth,
        user_center = this.user_center,
        manual_width = this.manual_width,
        manual_height = this.manual_height,
        manual_depth = this.manual_depth,
        weight = this.weight,
        freight_class = calcFreightClass,
        latitude = this.latitude,
        longitude = this.longitude,
        userNotes = this.notes,
        status = this.status,
        created_at = this.created_at,
        created_by_id = this.created_by_id,
        updated_at = this.updated_at,
        updated_by_id = this.updated_by_id,
        metadata = this.metadata?.toDeepMap(),
        scan_type = runCatching { scan_type?.let { ShipmentScanType.valueOf(it.value.uppercase()) } }
            .getOrNull() ?: ShipmentScanType.UNKNOWN,
        recent_entry_presigned_url = recent_entry_presigned_url
    )
}

/**
 * The type text is upper-cased before lookup, so its case does not matter; text matching no
 * constant maps to UNKNOWN instead of throwing.
 */
fun ShipmentEntryRO.toShipmentEntry(): ShipmentEntry = ShipmentEntry(
    id = this.id,
    shipment_id = this.shipment_id,
    shipment_scan_id = this.shipment_scan_id,
    organization_id = this.organization_id,
    storage_path = this.storage_path,
    type = runCatching { ShipmentEntryType.valueOf(this.type.uppercase()) }.getOrNull() ?: ShipmentEntryType.UNKNOWN,
    file_name = this.file_name,
    file_size = this.file_size,
    created_at = this.created_at,
    created_by_id = this.created_by_id
)

/**
 * Null lists stay null rather than becoming empty lists.
 */
fun ShipmentWithSharingRO.toShipmentWithSharing(): ShipmentWithSharing = ShipmentWithSharing(
    shipments = shipments?.map { it.toShipment() },
    shared_with_user_shipments = shared_with_user_shipments?.map { it.toShipment() }
)

fun ShipmentSharingRO.toShipmentSharing(): ShipmentSharing = ShipmentSharing(
    id = this.id,
    created_by_id = this.created_by_id,
    created_at = this.created_at,
    shipment_id = this.shipment_id,
    recipient_user_id = this.recipient_user_id,
    expiration = this.expiration,
    raw_email = this.raw_email,
    creator_display_info = this.creator_display_info?.toDisplayInfo(),
    recipient_display_info = this.recipient_display_info?.toDisplayInfo()
)

fun BarcodeItemRO.toBarcode(): Barcode = Barcode(
    text = this.text,
    type = this.type,
    scan_id = this.scan_id,
    max_confidence = this.max_confidence,
    recognition_count = this.recognition_count,
    symbol = this.symbol,
    created_at = this.created_at,
    position = this.position
)

fun StorageRO.toStorageObject(): StorageObject = StorageObject(
    key = this.key,
    url = this.url
)

// JSON string escape helpers
internal fun String.escapeJson(): String = this
    .replace("\\", "\\\\")
    .replace("\"", "\\\"")
    .replace("\n", "\\n")
    .replace("\r", "\\r")
    .replace("\t", "\\t")

// Single pass so that an escaped backslash is never read as the start of another escape
internal fun String.unescapeJson(): String {
    val result = StringBuilder(length)
    var i = 0
    while (i < length) {
        val replacement = if (this[i] == '\\') {
            // At the last character getOrNull gives null, so a trailing lone backslash is copied
            // unchanged.
            when (getOrNull(i + 1)) {
                '"' -> '"'
                '\\' -> '\\'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                else -> null
            }
        } else {
            // A backslash followed by any other character also lands here, so it is kept and the
            // next character is read on its own pass.
            null
        }
        if (replacement != null) {
            result.append(replacement)
            // Skips both the backslash and its escape letter; for the characters a, \, \, n the
            // result is a, \, n, not a newline.
            i += 2
        } else {
            result.append(this[i])
            i++
        }
    }
    return result.toString()
}
