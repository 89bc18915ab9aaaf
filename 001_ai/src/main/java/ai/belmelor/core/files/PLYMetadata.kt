/*
 * Carries the measurements and context of one point-cloud scan. The primary constructor takes
 * every value with defaults. The secondary constructors compute volume as the product of the three
 * dimensions: one works from measured dimensions and also estimates the freight class, and the
 * other reads a stored shipment scan. updateLocation returns a new instance with the given
 * location and a recomputed volume.
 */
package ai.belmelor.core.files

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.freight_class.FreightClass
import ai.belmelor.core.scanning.pointclouds.FrameDebugValues
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ShipmentScan

data class PLYMetadata(
    val vertexCount: Int = 0,
    val weight: Float? = null,
    val palletCount: Int = 1,
    val dimensions: Point3? = Point3(0f, 0f, 0f),
    val volume: Float? = null,
    val volumeRotationMatrix: List<List<Float>>? = listOf(
        listOf(1f, 0f, 0f),
        listOf(0f, 1f, 0f),
        listOf(0f, 0f, 1f),
    ),
    val estFreightClass: String? = null,
    val location: LocationData? = null,
    val barcodes: List<BaseBarcode> = emptyList(),
    val frameDebugValues: FrameDebugValues? = null,
) {
    val width: Float? @JvmName("getWidth") get() = dimensions?.x
    val height: Float? @JvmName("getHeight") get() = dimensions?.y
    val depth: Float? @JvmName("getDepth") get() = dimensions?.z
    val latitude: Float? @JvmName("getLatitude") get() = location?.latitude?.toFloat()
    val longitude: Float? @JvmName("getLongitude") get() = location?.longitude?.toFloat()
    val freightClass: String? @JvmName("getFreightClass") get() = estFreightClass

    /**
     * Example: dimensions 1×2×3 give volume 6, and that volume is passed with weight to
     * FreightClass.from; frameDebugValues is left null.
     */
    constructor(
        vertexCount: Int,
        weight: Float?,
        palletCount: Int,
        dimensions: Point3,
        location: LocationData? = null,
        barcodes: List<BaseBarcode> = emptyList(),
    ) : this(
        vertexCount = vertexCount,
        weight = weight,
        palletCount = palletCount,
        dimensions = dimensions,
        estFreightClass = FreightClass.from(
            weight = weight,
            volume = dimensions.x * dimensions.y * dimensions.z
        ),
        volume = dimensions.x * dimensions.y * dimensions.z,
        location = location,
        barcodes = barcodes,
        frameDebugValues = null,
    )

    /**
     * Missing scan dimensions become 0, so volume is 0 if any is absent. Location is set only when
     * both latitude and longitude are present, and vertexCount and palletCount keep their defaults
     * 0 and 1.
     */
    constructor(scan: ShipmentScan) : this(
        weight = scan.weight,
        dimensions = Point3(
            scan.width ?: 0f,
            scan.height ?: 0f,
            scan.depth ?: 0f,
        ),
        volume = (scan.width ?: 0f) * (scan.height ?: 0f) * (scan.depth ?: 0f),
        estFreightClass = scan.freight_class,
        location = scan.latitude?.let { lat ->
            scan.longitude?.let { lon ->
                LocationData(
                    latitude = lat.toDouble(),
                    longitude = lon.toDouble(),
                )
            }
        },
    )

    /**
     * Builds a new instance instead of calling copy(), so frameDebugValues falls back to null;
     * volume becomes null when dimensions is null.
     */
    fun updateLocation(location: LocationData): PLYMetadata {
        return PLYMetadata(
            vertexCount = vertexCount,
            weight = weight,
            palletCount = palletCount,
            dimensions = dimensions,
            volume = dimensions?.let { it.x * it.y * it.z },
            volumeRotationMatrix = volumeRotationMatrix,
            estFreightClass = estFreightClass,
            location = location,
            barcodes = barcodes,
        )
    }
}
