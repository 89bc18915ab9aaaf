/*
 * Holds a plane's world center, normal and extent as a serializable record, and overrides equals
 * and hashCode so the FloatArray extent is compared by its elements rather than by array identity.
 */
package ai.belmelor.core.scanning.pointclouds

import kotlinx.serialization.Serializable

/** Serializable plane description: world center, normal and extent. */
@Serializable
data class PlanePointCloudFrameJson(val worldCenter: Point3, val normal: Point3, val extent: FloatArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PlanePointCloudFrameJson

        if (worldCenter != other.worldCenter) return false
        if (normal != other.normal) return false
        if (!extent.contentEquals(other.extent)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = worldCenter.hashCode()
        result = 31 * result + normal.hashCode()
        // contentHashCode keeps hashing consistent with equals, so two instances whose extents
        // both hold [1f, 0.01f, 2f] hash alike.
        result = 31 * result + extent.contentHashCode()
        return result
    }
}
