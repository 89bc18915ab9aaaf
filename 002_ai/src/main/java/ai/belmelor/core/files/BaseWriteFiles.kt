package ai.belmelor.core.files

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Abstract class for writing files
 */
abstract class BaseWriteFiles: BaseFiles() {

    /**
     * Converts an integer to its string representation and appends it to StringBuilder
     * Handles zero and negative numbers efficiently
     */
    protected fun appendInt(sb: StringBuilder, value: Int, buffer: CharArray) {
        // Zero is handled up front because the digit loop below would write nothing for it.
        if (value == 0) {
            sb.append('0')
            return
        }

        var v = value
        // The buffer is filled backwards from its end, so it must hold every digit plus the sign;
        // 11 chars covers an Int.
        var charPos = buffer.size - 1
        val isNegative = v < 0

        // Handle negative numbers - convert to positive for conversion
        if (isNegative) {
            v = -v
        }

        // Convert digits from right to left (least significant digit first)
        while (v != 0) {
            buffer[charPos--] = ('0' + v % 10).toChar()
            v /= 10
        }

        // Add negative sign if needed
        if (isNegative) {
            buffer[charPos--] = '-'
        }

        // Step forward to the first written char. Example: -42 fills the last three slots with
        // "-42".
        charPos += 1

        // Single append of the formatted portion of the buffer
        sb.append(buffer, charPos, buffer.size - charPos)
    }

    /**
     * Converts a long to its string representation and appends it to StringBuilder
     * Handles zero and negative numbers efficiently
     */
    protected fun appendLong(sb: StringBuilder, value: Long, buffer: CharArray) {
        if (value == 0L) {
            sb.append('0')
            return
        }

        var v = value
        // Filled from the end as in appendInt; a Long needs up to 20 chars (19 digits plus sign).
        var charPos = buffer.size - 1
        val isNegative = v < 0L

        // Handle negative numbers - convert to positive for conversion
        if (isNegative) {
            v = -v
        }

        // Convert digits from right to left (least significant digit first)
        while (v != 0L) {
            buffer[charPos--] = ('0' + (v % 10).toInt()).toChar()
            v /= 10
        }

        // Add negative sign if needed
        if (isNegative) {
            buffer[charPos--] = '-'
        }

        charPos += 1

        // Single append of the formatted portion of the buffer
        sb.append(buffer, charPos, buffer.size - charPos)
    }

    /**
     * Converts a float to its string representation with 6 digits after decimal point
     * The value is rounded to the nearest 6th decimal place
     */
    protected fun appendFloat(sb: StringBuilder, value: Float, buffer: CharArray) {
        // Handle special values
        if (value.isNaN()) {
            sb.append("NaN")
            return
        }

        if (value.isInfinite()) {
            sb.append(if (value < 0) "-Infinity" else "Infinity")
            return
        }

        // Handle negative numbers
        var v = value
        // -0.0f is not below zero, so it prints without a sign.
        if (v < 0) {
            sb.append('-')
            v = -v
        }

        // Multiply by 1,000,000 to shift all decimal places
        val multiplier = 1_000_000f
        // Example: 1.5f scales to 1_500_000, which splits into 1 and 500000 and prints "1.500000".
        val scaledValue = (v * multiplier).roundToLong() // Round to nearest

        // Split into integer and decimal parts
        val integerPart = scaledValue / 1_000_000
        val fractionalPart = (scaledValue % 1_000_000).toInt()

        // Append integer part
        appendLong(sb, integerPart, buffer)

        // Add decimal point
        sb.append('.')

        // Format fractional part with leading zeros if needed
        var position = buffer.size - 1

        // Fill with digits from right to left (6 decimal places)
        var frac = fractionalPart
        // Always six digits, so leading zeros are kept. 0.05f gives fraction 50000, written as
        // "050000". The buffer needs at least 6 chars.
        repeat(6) {
            buffer[position--] = ('0' + frac % 10).toChar()
            frac /= 10
        }

        position += 1

        // Single append of the formatted portion of the buffer
        sb.append(buffer, position, buffer.size - position)
    }
}
