/*
 * Rounds and formats shipment dimensions and volume for display, and checks them against an
 * accepted range. Everything depends on three shared settings, min, max and the step d, which
 * setNtepMetrics replaces. Each axis gets a precision code from getPrecisionFor, dimension rounds
 * the value with that code, and the format helpers turn the result into inch or cubic-foot text.
 */
package ai.belmelor.core.ntep

import ai.belmelor.core.common.extensions.getNearestMultipleOf
import ai.belmelor.core.common.extensions.roundedTo
import ai.belmelor.core.common.extensions.toFixed
import ai.belmelor.core.shipments.models.Dimensions

object DisplayMetrics {

    const val TAG = "DisplayMetrics"

    // default metrics
    var min = 24f
        private set
    var max = 72f
        private set
    var d = 2f
        private set

    /**
     * Precision is a code: a negative value is a rounding step, and zero or a positive value is
     * passed on to roundedTo and toFixed.
     */
    data class DimensionPrecision(val precision: Int, val isWithinRange: Boolean, val label: LABEL) {
        enum class LABEL { LENGTH, WIDTH, HEIGHT }
    }

    data class DimensionPrecisions(
        val length: DimensionPrecision,
        val width: DimensionPrecision,
        val height: DimensionPrecision,
    )

    /**
     * Nothing is validated here; a d of 0 makes 1/d infinite, which toInt turns into
     * Int.MAX_VALUE.
     */
    fun setNtepMetrics(min: Float, max: Float, d: Float) {
        this.min = min
        this.max = max
        this.d = d
    }

    val precisionRangesSummary: String
        get() = "Length D: ${d.toInt()} inches (between ${min.toInt()}\" - ${max.toInt()}\")\n" +
                "Width D: ${d.toInt()} inches (between ${min.toInt()}\" - ${max.toInt()}\")\n" +
                "Height D: ${d.toInt()} inches (between ${min.toInt()}\" - ${max.toInt()}\")"

    /**
     * A d of 1 or more becomes the negative step (2 gives -2), and a smaller d becomes its
     * reciprocal truncated (0.5 gives 2). The range allows 1 on either side, so the defaults
     * accept 23 to 73 inclusive.
     */
    private fun getPrecisionFor(value: Float, label: DimensionPrecision.LABEL) =
        DimensionPrecision(
            precision = d.let { if (it >= 1) -it else (1 / it) }.toInt(),
            isWithinRange = (min - 1) <= value && value <= max + 1,
            label = label
        )

    fun getLengthPrecision(value: Float): DimensionPrecision = getPrecisionFor(value, DimensionPrecision.LABEL.LENGTH)
    fun getWidthPrecision(value: Float): DimensionPrecision = getPrecisionFor(value, DimensionPrecision.LABEL.WIDTH)
    fun getHeightPrecision(value: Float): DimensionPrecision = getPrecisionFor(value, DimensionPrecision.LABEL.HEIGHT)

    /**
     * All three axes must pass; with the defaults, 24 × 30 × 74 fails on height.
     */
    fun withinAcceptableRanges(dimensions: Dimensions): Boolean {
        val isInLengthRange = getWidthPrecision(dimensions.length).isWithinRange
        val isInWidthRange = getLengthPrecision(dimensions.width).isWithinRange
        val isInHeightRange = getHeightPrecision(dimensions.height).isWithinRange
        return isInWidthRange && isInHeightRange && isInLengthRange
    }

    fun dimensions(dimensions: Dimensions) = Dimensions(
        length = dimension(
            dimensions.length,
            getLengthPrecision(dimensions.length).precision
        ),
        width = dimension(
            dimensions.width,
            getWidthPrecision(dimensions.width).precision
        ),
        height = dimension(
            dimensions.height,
            getHeightPrecision(dimensions.height).precision
        ),
    )

    fun toDimensionsFormat(dimensions: Dimensions, precision: Int) =
        "${toDimensionFormat(dimensions.length, precision)} × ${toDimensionFormat(dimensions.width, precision)} × ${toDimensionFormat(dimensions.height, precision)}"

    /**
     * A negative precision is handed to getNearestMultipleOf as the step; otherwise roundedTo
     * receives it unchanged.
     */
    fun dimension(value: Float, precision: Int) =
        if (precision < 0) value.getNearestMultipleOf(precision.toFloat())
        else value.roundedTo(precision)

    internal fun dimensionString(value: Float, precision: Int) =
        dimension(value, precision).let {
            // Rounding uses the raw precision, but formatting clamps it to 0, so a step code like
            // -2 prints no decimals.
            toDimensionFormat(it, precision.coerceAtLeast(0))
        }

    fun toDimensionFormat(dimension: Float, precision: Int) =
        "${dimension.toFixed(precision.coerceAtLeast(0))} in"

    /**
     * Divides the product of the display-rounded inch values by 1728 (12³) to give cubic feet. If
     * rounding leaves 24, 12 and 12, then 3456 / 1728 gives 2.
     */
    fun volume(dimensions: Dimensions): Float {
        val displayDimensions = dimensions(dimensions)
        return listOf(displayDimensions.length, displayDimensions.width, displayDimensions.height)
            .fold(1f) { acc, diemension -> acc * diemension } / 1728
    }

    fun volumeString(value: Dimensions) = volume(value).let { toVolumeFormat(it) }

    fun toVolumeFormat(volume: Float) = "${volume.toFixed(2)} ft³"

}
