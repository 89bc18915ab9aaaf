/*
 * Models one freight handling unit whose weight and dimensions arrive as strings, and derives
 * volume, freight class, a display string and a completeness flag from them. getVolume parses each
 * dimension, passes it through inchesToFeet and multiplies the three. getCalculatedFreightClass
 * passes that volume with the parsed weight to FreightClass.from, and otherwise returns the stored
 * freightClass.
 */
package ai.belmelor.core.documents.models

import ai.belmelor.core.common.extensions.inchesToFeet
import ai.belmelor.core.common.extensions.toFixed
import ai.belmelor.core.scanning.freight_class.FreightClass

data class HandlingUnit(
    val id: String = "",
    val weight: String = "",
    val type: String? = null,
    val height: String? = null,
    val length: String? = null,
    val width: String? = null,

    val freightClass: String? = null,
    val description: String? = null,
    val quantity: Int? = 1,
    
    val imageUrl: String? = null
) {
    fun getVolume(): Float? {
        val l = length?.toFloatOrNull()?.inchesToFeet()
        val w = width?.toFloatOrNull()?.inchesToFeet()
        val h = height?.toFloatOrNull()?.inchesToFeet()

        // Any missing or unparseable dimension gives null, never a partial product: a width of
        // "abc" makes the whole volume null.
        return if (l != null && w != null && h != null) {
            l * w * h
        } else {
            null
        }
    }

    fun getCalculatedFreightClass(): String? {
        val cubicVolume = getVolume()
        val convertedWeight = weight.toFloatOrNull()

        return if (convertedWeight != null && cubicVolume != null) {
            // A non-positive volume, such as one from a height of "0", skips the calculation and
            // keeps the stored class.
            if (cubicVolume > 0) {
                FreightClass.from(convertedWeight, cubicVolume)
            } else {
                freightClass
            }
        } else {
            freightClass
        }
    }

    fun getFormattedDimensions(): String {
        val builder = StringBuilder()
        if (length != null && width != null && height != null) {
            builder.append(length?.toFloatOrNull()?.toFixed(2))
            builder.append(" × ")
            builder.append(width?.toFloatOrNull()?.toFixed(2))
            builder.append(" × ")
            builder.append(height?.toFloatOrNull()?.toFixed(2))
            builder.append(" in")
        } else {
            builder.append("N/A")
        }
        return builder.toString()
    }

    /**
     * Checks presence only, so a complete unit with a non-numeric dimension still gets a null
     * volume.
     */
    fun isComplete(): Boolean {
        return weight.isNotEmpty() &&
                length != null &&
                width != null &&
                height != null
    }
}
