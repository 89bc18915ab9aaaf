/*
 * Connects an object capture screen to the ObjectCaptureSessionController registered under
 * sessionId, adding settings-driven choices to the shipment helpers of the base class. Upload
 * passes the scan data through to upload3dObject with the image limit from settings, then signals
 * onUpload; cancel and finish only call the matching config callbacks. Whether to prompt for
 * dimensions is read once from settings at construction, while the naming decision is recomputed
 * from the session config on each call.
 */
package ai.belmelor.core.view_models

import ai.belmelor.core.Belmelor
import ai.belmelor.core.ObjectCaptureSessionController
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.LocationData

/**
 * Internal ViewModel used to manage the internal state of object capture.
 */
internal class ObjectCaptureViewModelInternal(
    sessionId: String,
    uploadService: ShipmentUploadService,
    shipmentsRepository: ShipmentsRepository,
    documentsRepository: DocumentsRepository,
    settings: SettingsRepository
) : BaseCaptureViewModelInternal(sessionId, uploadService, shipmentsRepository, documentsRepository) {

    companion object {
        private const val TAG = "ObjectCaptureViewModel"
    }

    private val sessionId: String = sessionId
    private val uploadService: ShipmentUploadService = uploadService
    private val shipmentsRepository: ShipmentsRepository = shipmentsRepository
    private val documentsRepository: DocumentsRepository = documentsRepository
    private val settings: SettingsRepository = settings

    /**
     * Same id as the base class lookup, cast to the object-specific type; a missing or differently
     * typed session makes construction throw IllegalStateException.
     */
    private val session: ObjectCaptureSessionController =
        Belmelor.CaptureSession.getSessionOrNull(sessionId) as? ObjectCaptureSessionController
            ?: throw IllegalStateException("No ObjectCaptureSession found for id $sessionId")

    /**
     * Whether the user should be prompted to enter dimension information
     */
    val promptManualDimensions: Boolean = this.settings.promptManualDimensions

    /**
     * Whether to show naming dialog for this capture session
     */
    fun shouldRenameShipment(): Boolean {
        // An explicit showNamingDialog wins, whether true or false; only when it is null does the
        // answer depend on uploadShipmentId. Example: a null flag with uploadShipmentId set gives
        // false, and with no uploadShipmentId gives true.
        return session.config.showNamingDialog ?: (session.config.uploadShipmentId == null)
    }

    /**
     * Trigger an upload of a 3D object to the backend.
     */
    fun upload(
        scanFolderId: String,
        weight: Float?,
        notes: String?,
        location: LocationData?,
        barcodes: List<BaseBarcode>,
        tappedPoint: Point3,
        captureStartedAt: Long,
        captureCompletedAt: Long,
        validationResult: SnapshotValidation
    ) {
        Log.d(TAG, "Upload started")
        // maxImages is read from settings on each call rather than passed in by the caller.
        session.upload3dObject(
            scanFolderId = scanFolderId,
            weight = weight,
            notes = notes,
            location = location,
            barcodes = barcodes,
            tappedPoint = tappedPoint,
            captureStartedAt = captureStartedAt,
            captureCompletedAt = captureCompletedAt,
            validationResult = validationResult,
            maxImages = settings.uploadImageCount
        )
        // onUpload follows the upload3dObject call directly, with no check of its outcome.
        session.config.onUpload()
    }

    /**
     * Triggered when the user cancels object capture.
     */
    fun cancel() {
        session.config.onCancel()
    }

    /**
     * Triggered when the user finishes object capture and upload.
     */
    fun finish() {
        session.config.onFinish()
    }
}
