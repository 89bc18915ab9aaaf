/*
 * Maps density, which is weight divided by cubic volume, to a freight class label with one decimal
 * by walking the class table in order.
 */
package ai.belmelor.core.scanning.metrics

import java.util.Locale

object FreightClass {
    /**
     * Returns null when either input is missing.
     */
    fun from(weight: Float?, cubicVolume: Float?): String? {
        if (weight == null || cubicVolume == null) {
            return null
        }
        return from(weight = weight, cubicVolume = cubicVolume)
    }

    fun from(weight: Float, cubicVolume: Float): String {
        val density = weight / cubicVolume

        // The first entry whose threshold is above the density wins. A zero volume gives an
        // infinite or NaN density that passes no threshold and so reaches the fallback.
        for (freightClass in freightClasses) {
            if (density < freightClass.density) {
                return String.format(Locale.US, "%.1f", freightClass.number)
            }
        }
        return String.format(
            Locale.US,
            "%.1f", freightClasses.last().number
        ) // fallback to the densest class
    }
}
