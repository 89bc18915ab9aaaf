/*
 * Holds a length, width and height as floats, with conversions between inches and meters that each
 * return a new instance. The companion's validate orders length and width so that length is the
 * larger. The zero checks and the display string are computed once, when an instance is built.
 */
package ai.belmelor.core.shipments.models

import ai.belmelor.core.common.extensions.inchesToMeters
import ai.belmelor.core.common.extensions.metersToInches
import ai.belmelor.core.ntep.DisplayMetrics

data class Dimensions(val length: Float, val width: Float, val height: Float) {

    companion object {

        /**
         * Swaps length and width when needed so length is at least width, e.g. (3, 5, 2) becomes
         * (5, 3, 2).
         */
        fun validate(length: Float, width: Float, height: Float): Dimensions {
            return Dimensions(
                length = maxOf(length, width),
                width = minOf(length, width),
                height = height
            )
        }

        val zero: Dimensions = Dimensions(length = 0.0F, width = 0.0F, height = 0.0F)

        fun validate(dimensions: Dimensions): Dimensions =
            validate(
                length = dimensions.length,
                width = dimensions.width,
                height = dimensions.height,
            )
    }

    val areZeros: Boolean = this.length == 0.0F && this.width == 0.0F && this.height == 0.0F

    /**
     * True when any one side is zero, e.g. (4, 0, 2), while areZeros needs all three.
     */
    val hasAZero: Boolean = this.length == 0.0F || this.width == 0.0F || this.height == 0.0F

    val displayFormat: String = DisplayMetrics.toDimensionsFormat(value = this, 0)

    fun inchesToMeters(): Dimensions {
        return Dimensions(
            length = this.length.inchesToMeters(),
            width = this.width.inchesToMeters(),
            height = this.height.inchesToMeters()
        )
    }

    fun metersToInches(): Dimensions {
        return Dimensions(
            length = this.length.metersToInches(),
            width = this.width.metersToInches(),
            height = this.height.metersToInches()
        )
    }

}
