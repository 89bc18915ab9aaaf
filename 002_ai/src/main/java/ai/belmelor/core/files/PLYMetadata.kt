/*
 * Holds the metadata for one scanned shipment: vertex count, weight, pallet count, box dimensions,
 * volume, freight class, location, barcodes and debug values. The primary constructor takes every
 * value as given. The two secondary constructors derive volume from the dimensions: one builds
 * from raw measurements and works out the freight class, and the other copies a ShipmentScan. The
 * getters below read through to dimensions and location. updateLocation returns a new instance
 * instead of changing this one, and only barcodes can be reassigned in place.
 */
package ai.belmelor.core.files

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.metrics.FreightClass
import ai.belmelor.core.scanning.pointclouds.FrameDebugValues
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.shipments.models.ShipmentScan

/**
 * Because barcodes is a var in the primary constructor, reassigning it changes what equals,
 * hashCode and copy see for this instance.
 */
data class PLYMetadata(
    val vertexCount: Int = 0,
    val weight: Float? = null,
    val palletCount: Int = 1,
    val dimensions: Point3? = Point3(0f, 0f, 0f),
    val volume: Float? = null,
    val volumeRotationMatrix: List<List<Float>>? = listOf(
        listOf(1f, 0f, 0f),
        listOf(0f, 1f, 0f),
        listOf(0f, 0f, 1f)
    ),
    val estFreightClass: String? = null,
    val location: LocationData? = null,
    var barcodes: List<BaseBarcode> = emptyList(),
    val frameDebugValues: FrameDebugValues? = null
) {
    /**
     * Volume is the product of the three sides, so 1.2 × 1.0 × 0.8 gives 0.96. The freight class
     * comes from FreightClass.from using that volume and the weight. The rotation matrix keeps its
     * identity default.
     */
    constructor(
        vertexCount: Int,
        weight: Float?,
        palletCount: Int,
        dimensions: Point3,
        location: LocationData? = null,
        barcodes: List<BaseBarcode> = emptyList()
    ) : this(
        vertexCount = vertexCount,
        weight = weight,
        palletCount = palletCount,
        dimensions = dimensions,
        volume = dimensions.x * dimensions.y * dimensions.z,
        location = location,
        estFreightClass = FreightClass.from(weight = weight, cubicVolume = dimensions.x * dimensions.y * dimensions.z),
        barcodes = barcodes,
        frameDebugValues = null
    )

    /**
     * A missing side becomes 0, so the volume is 0 whenever any of width, height or depth is null.
     * Location is set only when both latitude and longitude are present.
     */
    constructor(scan: ShipmentScan) : this(
        vertexCount = 0,
        weight = scan.weight,
        palletCount = 1,
        dimensions = Point3(scan.width ?: 0f, scan.height ?: 0f, scan.depth ?: 0f),
        volume = (scan.width ?: 0f) * (scan.height ?: 0f) * (scan.depth ?: 0f),
        estFreightClass = scan.freight_class,
        location = scan.latitude?.let { lat ->
            scan.longitude?.let { lon -> LocationData(lat.toDouble(), lon.toDouble()) }
        },
        barcodes = emptyList(),
        frameDebugValues = null
    )

    /**
     * Convenience properties for dimensions
     */
    val width: Float? get() = dimensions?.x
    val height: Float? get() = dimensions?.y
    val depth: Float? get() = dimensions?.z

    /**
     * Convenience properties for location coordinates
     */
    val latitude: Float? get() = location?.latitude?.toFloat()
    /**
     * Narrowing the Double coordinates to Float keeps only about seven significant digits.
     */
    val longitude: Float? get() = location?.longitude?.toFloat()

    /**
     * Alias for estFreightClass
     */
    val freightClass: String? get() = estFreightClass

    /**
     * Volume is recomputed from dimensions, and is null when dimensions is null.
     * frameDebugValues is not passed on, so it returns to null.
     */
    fun updateLocation(location: LocationData): PLYMetadata {
        // estFreightClass is carried over unchanged, so it is not recomputed even though volume
        // is.
        return PLYMetadata(
            vertexCount = vertexCount,
            weight = weight,
            palletCount = palletCount,
            estFreightClass = estFreightClass,
            dimensions = dimensions,
            location = location,
            barcodes = barcodes,
            volume = dimensions?.let { it.x * it.y * it.z },
            volumeRotationMatrix = volumeRotationMatrix,
        )
    }
}
