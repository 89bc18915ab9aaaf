/*
 * Converts angles between degrees and radians by scaling with PI over 180.
 */
package ai.belmelor.core.common.extensions

import kotlin.math.PI

// ========== Degree ==========
fun Double.toRadians(): Double = this * PI / 180

fun Double.toDegrees(): Double = this * 180 / PI
