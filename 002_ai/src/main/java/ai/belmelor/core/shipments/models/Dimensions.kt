/*
 * Holds a length, width and height, with zero checks, a display string built at construction, inch
 * and meter conversion in both directions, and factories that normalize or parse values.
 */
package ai.belmelor.core.shipments.models

import ai.belmelor.core.common.extensions.inchesToMeters
import ai.belmelor.core.common.extensions.metersToInches
import ai.belmelor.core.ntep.DisplayMetrics
import kotlin.math.max
import kotlin.math.min

data class Dimensions(
    val length: Float,
    val width: Float,
    val height: Float
) {
    /**
     * areZeros needs all three values to be zero, while hasAZero needs only one, so zero satisfies
     * both.
     */
    val areZeros = length == 0f && width == 0f && height == 0f
    val hasAZero = length == 0f || width == 0f || height == 0f
    /**
     * This is computed eagerly for every instance, including the copies made by conversion and
     * validate.
     */
    val displayFormat = DisplayMetrics.toDimensionsFormat(this, 0)
    fun inchesToMeters() = Dimensions(length = this.length.inchesToMeters(), width = this.width.inchesToMeters(), height = this.height.inchesToMeters())
    fun metersToInches() = Dimensions(length = this.length.metersToInches(), width = this.width.metersToInches(), height = this.height.metersToInches())
    companion object {
        val zero = Dimensions(0f, 0f, 0f)
        // The larger of length and width goes first and height is kept as is, so (10, 20, 5)
        // becomes (20, 10, 5).
        fun validate(length: Float, width: Float, height: Float) = Dimensions(max(length, width), min(length, width), height)
        fun validate(dimensions: Dimensions) = Dimensions.validate(dimensions.length, dimensions.width, dimensions.height)
        // Any string that does not parse returns null, so from("12", "x", "3") gives null.
        fun from(length: String, width: String, height: String): Dimensions? =
            Dimensions(length.toFloatOrNull() ?: return null, width.toFloatOrNull() ?: return null, height.toFloatOrNull() ?: return null)
    }
}
