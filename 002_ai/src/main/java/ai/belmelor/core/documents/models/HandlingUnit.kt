package ai.belmelor.core.documents.models

import ai.belmelor.core.common.extensions.inchesToFeet
import ai.belmelor.core.common.extensions.metersToInches
import ai.belmelor.core.common.extensions.roundedTo
import ai.belmelor.core.common.extensions.toFixed
import ai.belmelor.core.scanning.metrics.FreightClass
import ai.belmelor.core.scanning.validation.ScanQuality
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

data class HandlingUnit(
    val id: String = "",
    val weight: String? = "",
    val type: String? = null,
    val length: String? = null, // Length in inches
    val width: String? = null, // Width in inches
    val height: String? = null,// Height in inches
    val manualLength: String? = null, // Manual length in inches (user override or reference)
    val manualWidth: String? = null, // Manual width in inches (user override or reference)
    val manualHeight: String? = null, // Manual height in inches (user override or reference)
    val freightClass: String? = null, // Classified freight class
    val description: String? = null,
    val quantity: Int? = 1, // Quantity of this item
    val imageUrl: String? = null,
) {
    // Computed property for volume in cubic feet
    val volume: Float?
        get() {
            val l = length?.toFloatOrNull()?.inchesToFeet()
            val w = width?.toFloatOrNull()?.inchesToFeet()
            val h = height?.toFloatOrNull()?.inchesToFeet()

            // Example: 48 × 40 × 50 in is 4 × 3.333 × 4.167 ≈ 55.56 cubic feet. Any non-numeric
            // dimension makes the volume null.
            return if (l != null && w != null && h != null) {
                l * w * h
            } else null
        }

    // Computed property for freight class (classifies if needed)
    val calculatedFreightClass: String?
        get() {
            val volume = volume
            val weightFloat = weight?.toFloatOrNull()

            // If weight is not numeric, or volume is missing or zero, the stored freightClass is
            // returned unchanged.
            return if (weightFloat != null && volume != null && volume > 0f) {
                // Auto-classify from weight and volume
                FreightClass.from(weightFloat, volume)
            } else {
                // Fallback to stored classification if calculation fails
                freightClass
            }
        }

    // Computed property for manual volume in cubic feet
    val manualVolume: Float?
        get() {
            val l = manualLength?.toFloatOrNull()?.inchesToFeet()
            val w = manualWidth?.toFloatOrNull()?.inchesToFeet()
            val h = manualHeight?.toFloatOrNull()?.inchesToFeet()

            return if (l != null && w != null && h != null) {
                l * w * h
            } else null
        }

    // Computed property for maximum dimension error (in inches)
    val maxDimensionError: Float?
        get() {
            // Any dimension, or its manual counterpart, that is missing or not numeric makes the
            // whole error null. Example: 48/46.5, 40/40 and 50/52 give 1.5, 0 and 2, so the result
            // is 2.0 inches.
            val lError = (length?.toFloatOrNull()?.minus(manualLength?.toFloatOrNull() ?: return null))?.let {
                abs(it)
            } ?: return null
            val wError = (width?.toFloatOrNull()?.minus(manualWidth?.toFloatOrNull() ?: return null))?.let {
                abs(it)
            } ?: return null
            val hError = (height?.toFloatOrNull()?.minus(manualHeight?.toFloatOrNull() ?: return null))?.let {
                abs(it)
            } ?: return null

            return max(lError, max(wError, hError))
        }

    // Quality based on maximum dimension error
    val quality: ScanQuality
        get() {
            val maxError = maxDimensionError
            // A unit with no comparable manual dimensions counts as HIGH quality.
            return maxError?.let {
                ScanQuality.fromMaxDimension(it)
            } ?: ScanQuality.HIGH
        }

    // Difference between calculated and manual volume
    val volumeError: Float?
        get() {
            val calc = volume
            val manual = manualVolume

            return if (calc != null && manual != null) {
                // Both volumes must be present, and the result is an absolute difference in cubic
                // feet.
                abs(calc - manual)
            } else null
        }

    // Format dimensions for display
    val formattedDimensions: String
        get() = buildString {
            if (this@HandlingUnit.length != null && width != null && height != null) {
                append(this@HandlingUnit.length?.toFloatOrNull()?.toFixed(2))
                append(" × ")
                append(width.toFloatOrNull()?.toFixed(2))
                append(" × ")
                append(height.toFloatOrNull()?.toFixed(2))
                append(" in")
            } else {
                append("N/A")
            }
        }

    fun isComplete() : Boolean {
        // Checks presence only, so a non-numeric string still counts as complete. The weight's
        // default is empty, so an empty weight counts as missing.
        return !weight.isNullOrEmpty() && length != null && width != null && height != null
    }

    companion object {

        fun updateHandlingUnits(
            units: List<HandlingUnit>,
            scans: List<ShipmentScan>
        ): List<HandlingUnit> {
            // Create a mutable copy
            val mutableHandlingUnits = units.toMutableList()

            // Ensure the mutable list has the same size as the scans list
            // If scans is larger, add new empty handling units
            while (mutableHandlingUnits.size < scans.size) {
                mutableHandlingUnits.add(HandlingUnit())
            }
            // If scans is smaller, remove extra handling units
            if (mutableHandlingUnits.size > scans.size) {
                // Truncates in place, so units are paired with scans by index and extra units
                // beyond the scan count are dropped.
                mutableHandlingUnits.subList(scans.size, mutableHandlingUnits.size).clear()
            }

            // Iterate over scans to update the handling units
            scans.forEachIndexed { index, scan ->
                val currentHandlingUnit = mutableHandlingUnits.getOrNull(index) ?: return@forEachIndexed

                // Fill an empty weight from the scan; a null weight stays null
                val updatedWeight = when {
                    currentHandlingUnit.weight == null -> null
                    // An empty weight is filled with the scan weight rounded to one decimal, or
                    // stays "" if the scan has none.
                    currentHandlingUnit.weight.isEmpty() -> {
                        scan.weight?.roundedTo(1)?.toString() ?: ""
                    }
                    else -> currentHandlingUnit.weight
                }

                val unitToUpdate = when (scan.status) {
                    "processing" -> {
                        // While processing, dimensions are cleared until the scan finishes
                        currentHandlingUnit.copy(
                            weight = updatedWeight,
                            length = null,
                            width = null,
                            height = null,
                            imageUrl = currentHandlingUnit.imageUrl ?: scan.recent_entry_presigned_url
                        )
                    }
                    "processed" -> {
                        // For "processed" status, update dimensions if all are available
                        if (scan.depth != null && scan.width != null && scan.height != null) {
                            // Scan dimensions are in meters; handling unit dimensions are whole inches
                            val newLengthInches = scan.depth?.metersToInches()?.roundToInt()?.toString()
                            // Example: 1.2 m is about 47.24 in, which is stored as "47".
                            val newWidthInches = scan.width?.metersToInches()?.roundToInt()?.toString()
                            val newHeightInches = scan.height?.metersToInches()?.roundToInt()?.toString()

                            currentHandlingUnit.copy(
                                weight = updatedWeight,
                                length = newLengthInches,
                                width = newWidthInches,
                                height = newHeightInches,
                                imageUrl = currentHandlingUnit.imageUrl ?: scan.recent_entry_presigned_url
                            )
                        } else {
                            // If essential dimensions are missing, don't change the handling unit from this scan's status
                            currentHandlingUnit
                        }
                    }
                    // Other statuses leave the handling unit as is
                    else -> currentHandlingUnit
                }

                // Scanned dimensions only seed the manual fields when none of them is set yet
                val allExistingNull = listOf(
                    unitToUpdate.manualLength,
                    unitToUpdate.manualWidth,
                    unitToUpdate.manualHeight
                ).all { it == null }

                // Manual values come from the scan's manual or user dimensions, else from the scanned ones
                val manualLength = currentHandlingUnit.manualLength
                    ?: (scan.manualDimensions?.let { it.length.metersToInches() }
                        ?: scan.userDepth?.metersToInches())?.toFixed(2)
                    ?: scan.depth?.metersToInches()?.roundToInt().takeIf { allExistingNull }?.toString()
                val manualWidth = currentHandlingUnit.manualWidth
                    ?: (scan.manualDimensions?.let { it.width.metersToInches() }
                        ?: scan.userWidth?.metersToInches())?.toFixed(2)
                    ?: scan.width?.metersToInches()?.roundToInt().takeIf { allExistingNull }?.toString()
                val manualHeight = currentHandlingUnit.manualHeight
                    ?: (scan.manualDimensions?.let { it.height.metersToInches() }
                        ?: scan.userHeight?.metersToInches())?.toFixed(2)
                    ?: scan.height?.metersToInches()?.roundToInt().takeIf { allExistingNull }?.toString()

                val updatedUnit = unitToUpdate.copy(
                    manualLength = manualLength,
                    manualWidth = manualWidth,
                    manualHeight = manualHeight
                )

                // Only replace the entry if something actually changed
                if (updatedUnit != currentHandlingUnit) {
                    mutableHandlingUnits[index] = updatedUnit
                }
            }

            return mutableHandlingUnits
        }
    }
}
