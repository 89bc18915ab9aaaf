/*
 * Works out the pricing warnings for a shipment once, at construction, from its optional cubic
 * volume and dimensions. A null input skips its rule set. Volume warnings come before dimension
 * warnings in the list.
 */
package ai.belmelor.core.scanning.validation

import ai.belmelor.core.scanning.pointclouds.Point3

class ShippingChecks(
    private val cubicVolume: Float?,
    private val dimensions: Point3?
) {

    private val warnings: List<String> = buildList {
        checkVolumeRules(this)
        checkDimensionRules(this)
    }

    fun getWarnings(): List<String> {
        return warnings
    }

    private fun checkVolumeRules(list: MutableList<String>) {
        val volume = cubicVolume ?: return

        // Only one volume message is added, so 800 produces just the over-750 message.
        if (volume > 750f) {
            list += "This shipment will likely be subject to the Minimum Capacity Rule " +
                    "(Over 750 Cubic Feet), and charged at a significantly higher rate."
        } else if (volume > 350f) {
            list += "This shipment will likely be subject to the Minimum Capacity Rule " +
                    "(Over 350 Cubic Feet), and charged at a significantly higher rate."
        }
    }

    private fun checkDimensionRules(list: MutableList<String>) {
        val dims = dimensions ?: return
        // The dimensions are treated as meters: y is the height, and x and z are the width and
        // length.
        val inches = dims.metersToInches()

        if (inches.y > 70f) {
            list += "As this shipment exceeds 70in in height, it may be subject to significantly higher pricing."
        }

        // When both width and length are over the limit, one message is still added.
        if (inches.x > 96f || inches.z > 96f) {
            list += "As this shipment exceeds 96in in width or length, it may be subject to significantly higher pricing."
        }
    }
}
