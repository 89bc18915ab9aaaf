package ai.belmelor.core.common.extensions

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.roundToLong

// ========== Length Conversions ==========
fun Float.metersToFeet() = this * 3.28084f
fun Float.metersToInches() = this * 39.3701f
/**
 * Inches to feet, then feet to meters; 39.3701 gives about 1.0.
 */
fun Float.inchesToMeters() = this / 12 / 3.28084f
fun Float.inchesToFeet() = this / 12

/**
 * Rounds this float value to a specified number of decimal places.
 */
fun Float.roundedTo(decimalPlaces: Int): Float {
    val multiplier = 10.0.pow(decimalPlaces)
    // kotlin.math.round sends ties to the even integer. A negative count rounds to tens, e.g. 123
    // with -1 gives 120.
    val rounded = round(this * multiplier) / multiplier
    return rounded.toFloat()
}

// Extension function to get the nearest multiple
fun Float.getNearestMultipleOf(value: Float):Float {
    // The sign is always dropped, e.g. -7 with 5 gives 5.
    return (this/value).absoluteValue.roundToInt()*value.absoluteValue
}

    /**
     * Formats this float value to a fixed number of decimal places as a string.
     *
     * @param number The number of decimal places to format to.
     * @param keepTrailingZeros Whether trailing zeros of the fraction are kept.
     * @return A string representation of the number.
     */
    fun Float.toFixed(number: Int, keepTrailingZeros: Boolean = false): String {
        // Zero or negative places give a whole number.
        if (number <= 0) return roundToLong().toString()

        // Calculate the multiplier based on the number of decimal places
        val multiplier = 10.0.pow(number)
        val absoluteValue = abs(this.toDouble())
        // Works on the absolute value and adds the sign afterwards, e.g. 1.5 with 2 places gives
        // 150, so integer 1 and fraction 50.
        val multiplied = (absoluteValue * multiplier).roundToLong()
        val integerPart = multiplied / multiplier.toLong()
        val fractionalPart = multiplied % multiplier.toLong()

        // A value that rounds to zero gets no minus sign
        val sign = if (this < 0f && multiplied > 0L) "-" else ""
        // Restores leading zeros, e.g. 1.05 gives fraction 5, written "05".
        val fractionString = fractionalPart.toString().padStart(number, '0')
        // Trimming can empty the fraction, e.g. 2.0 gives "00" and prints "2".
        val finalFractionString = if (keepTrailingZeros) fractionString else fractionString.trimEnd('0')

        return if (finalFractionString.isEmpty()) "$sign$integerPart" else "$sign$integerPart.$finalFractionString"
    }
