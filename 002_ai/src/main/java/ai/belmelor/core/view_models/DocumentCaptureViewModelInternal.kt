/*
 * Connects a document capture screen to the DocumentCaptureSessionController registered under
 * sessionId, on top of the shipment helpers in the base class. Each user action goes either to the
 * session's config callbacks or to session.upload. Cancelling runs in viewModelScope and
 * unregisters the session only after cancel returns.
 */
package ai.belmelor.core.view_models

import ai.belmelor.core.Belmelor
import ai.belmelor.core.DocumentCaptureSessionController
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

/**
 * Internal ViewModel used to manage the internal state of document capture.
 */
internal class DocumentCaptureViewModelInternal(
    sessionId: String,
    uploadService: ShipmentUploadService,
    shipmentsRepository: ShipmentsRepository,
    documentsRepository: DocumentsRepository
) : BaseCaptureViewModelInternal(sessionId, uploadService, shipmentsRepository, documentsRepository) {

    companion object {
        private const val TAG = "DocumentCaptureViewModel"
    }

    /**
     * Kept here because the base class holds its constructor values as private members; sessionId
     * is needed again to unregister the session in onCancel.
     */
    private val sessionId: String = sessionId
    private val uploadService: ShipmentUploadService = uploadService
    private val shipmentsRepository: ShipmentsRepository = shipmentsRepository
    private val documentsRepository: DocumentsRepository = documentsRepository

    /**
     * Looked up again with the document-specific type, since the base class keeps its copy only as
     * CaptureSessionController; a missing id or another session type makes construction throw
     * IllegalStateException.
     */
    private val session: DocumentCaptureSessionController =
        Belmelor.CaptureSession.getSessionOrNull(sessionId) as? DocumentCaptureSessionController
            ?: throw IllegalStateException("No DocumentCaptureSession found for id $sessionId")

    /**
     * Triggered when the user has captured a document.
     *
     * @param byteArray Bytes of the captured image.
     * @param captureTimestamp Timestamp of the capture.
     */
    fun onCapture(
        byteArray: ByteArray,
        captureTimestamp: Long
    ) {
        // Only hands the image to the config callback; nothing is uploaded until one of the
        // confirm methods runs.
        session.config.onCapture(byteArray, captureTimestamp)
    }

    /**
     * Uploads first, then calls onFinish; the add-another variant below skips onFinish so the flow
     * stays open for the next document.
     */
    fun onConfirmCapture(byteArray: ByteArray, captureTimestamp: Long) {
        session.upload(byteArray, captureTimestamp)
        session.config.onFinish()
    }

    fun onConfirmCaptureAndAddAnother(byteArray: ByteArray, captureTimestamp: Long) {
        session.upload(byteArray, captureTimestamp)
    }

    fun onCancel() {
        viewModelScope.launch {
            try {
                // Unregistering comes after cancel, so if cancel throws, the session stays
                // registered and the error is only logged.
                session.cancel()
                Belmelor.CaptureSession.unregister(sessionId)
            } catch (e: Exception) {
                Log.e(TAG, "Error cancelling document capture session", e)
            }
        }
    }
}
