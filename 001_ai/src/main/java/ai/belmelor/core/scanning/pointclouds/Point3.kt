/*
 * Immutable three-float vector used as both position and direction: each operator returns a new
 * instance, while toString and fromString share a comma-separated text form.
 */
package ai.belmelor.core.scanning.pointclouds

import ai.belmelor.core.common.extensions.inchesToMeters
import ai.belmelor.core.common.extensions.metersToInches
import ai.belmelor.core.shipments.models.Dimensions
import kotlinx.serialization.Serializable
import kotlin.math.sqrt

@Serializable
data class Point3(
    val x: Float,
    val y: Float,
    val z: Float
) {
    constructor() : this(0f, 0f, 0f)

    /**
     * Maps length to x, height to y and width to z.
     */
    constructor(dimensions: Dimensions) : this(dimensions.length, dimensions.height, dimensions.width)

    operator fun plus(other: Point3) = Point3(x + other.x, y + other.y, z + other.z)
    operator fun minus(other: Point3) = Point3(x - other.x, y - other.y, z - other.z)
    operator fun times(scalar: Float) = Point3(x * scalar, y * scalar, z * scalar)
    /**
     * Float division by zero gives Infinity or NaN components instead of throwing.
     */
    operator fun div(scalar: Float) = Point3(x / scalar, y / scalar, z / scalar)
    operator fun unaryMinus() = Point3(-x, -y, -z)

    fun length() = sqrt((x * x + y * y + z * z))

    /**
     * The squared sum is formed in Float and only widened to Double for the root, e.g. (0,0,0) to
     * (3,4,0) gives 5.0.
     */
    fun distanceTo(vector: Point3) : Double {
        val dx = vector.x - x
        val dy = vector.y - y
        val dz = vector.z - z

        return sqrt((dx*dx + dy*dy + dz*dz).toDouble())
    }

    fun normalize(): Point3 {
        val len = length()
        // A zero-length vector returns the origin rather than NaN components; (3,4,0) becomes
        // (0.6,0.8,0).
        return if (len > 0) this / len else Point3()
    }

    fun dot(other: Point3): Float {
        return x * other.x + y * other.y + z * other.z
    }

    override fun toString(): String {
        return "$x,$y,$z"
    }

    fun metersToInches() = Point3(x.metersToInches(), y.metersToInches(), z.metersToInches())
    fun inchesToMeters() = Point3(x.inchesToMeters(), y.inchesToMeters(), z.inchesToMeters())

    /**
     * Passes z, x, y as the first, second and third Dimensions arguments.
     */
    fun toDimensions() = Dimensions(z, x, y)

    companion object {
        val zero = Point3(0f, 0f, 0f)
        val one = Point3(1f, 1f, 1f)
        val up = Point3(0f, 1f, 0f)

        // Anything but exactly three trimmed, parseable parts, such as "1,2" or "a,b,c", yields
        // the origin.
        fun fromString(commaString: String): Point3 {
            val values = commaString.split(",")

            if (values.size == 3) {
                return try {
                    val x = values[0].trim().toFloat()
                    val y = values[1].trim().toFloat()
                    val z = values[2].trim().toFloat()

                    Point3(x, y, z)
                } catch (e: NumberFormatException) {
                    Point3(0f, 0f, 0f)
                }
            } else {
                return Point3(0f, 0f, 0f)
            }
        }
    }
}
