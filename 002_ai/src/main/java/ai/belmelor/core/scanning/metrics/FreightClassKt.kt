/*
 * Holds the freight class table and derives a scan's class from its weight and the volume of its
 * width, height and depth.
 */
@file:JvmName("FreightClassKt")

package ai.belmelor.core.scanning.metrics

import ai.belmelor.core.ntep.displayVolume
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.models.ShipmentScan

/**
 * Order matters because FreightClass.from takes the first matching entry and falls back to the
 * last one.
 */
val freightClasses = listOf(
    AFreightClass(1.0f, 400.0f),
    AFreightClass(2.0f, 300.0f),
    AFreightClass(4.0f, 250.0f),
    AFreightClass(6.0f, 175.0f),
    AFreightClass(8.0f, 125.0f),
    AFreightClass(10.0f, 100.0f),
    AFreightClass(12.0f, 92.5f),
    AFreightClass(15.0f, 85.0f),
    AFreightClass(22.5f, 70.0f),
    AFreightClass(30.0f, 65.0f),
    AFreightClass(35.0f, 60.0f),
    AFreightClass(50.0f, 55.0f),
    AFreightClass(100.0f, 50.0f)
)

/**
 * Yields null unless weight and all three sides are set. Once takeIf has passed, the ?: 0f
 * defaults never apply. Volume goes through the ntep displayVolume on Dimensions.
 */
val ShipmentScan.displayFreightClass: String?
    get() = FreightClass.from(
        weight = weight,
        cubicVolume = listOf(width, height, depth)
            .takeIf { it.all { it != null } }
            ?.let { Point3(width ?: 0f, height ?: 0f, depth ?: 0f).toDimensions().displayVolume() })
