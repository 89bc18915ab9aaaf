/*
 * Joins the internal capture session controller with the public object capture session, adding the
 * object capture config and the upload of a finished 3D capture.
 */
package ai.belmelor.core

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.LocationData

/**
 * Combines the public object session with its config and upload.
 */
interface ObjectCaptureSessionController : CaptureSessionController, Belmelor.ObjectCaptureSession {

    val config: Belmelor.ObjectCaptureConfig

    /**
     * Only weight, notes and location may be null; every other argument is required.
     */
    fun upload3dObject(
        scanFolderId: String,
        weight: Float?,
        notes: String?,
        location: LocationData?,
        barcodes: List<BaseBarcode>,
        tappedPoint: Point3,
        captureStartedAt: Long,
        captureCompletedAt: Long,
        validationResult: SnapshotValidation,
        maxImages: Int
    )

    override fun cancel()

    override val queueIds: List<String>
}
