/*
 * Joins a document session and an object session into one handle. Each interface's members go to
 * their own delegate, and the id is a new UUIDv7 unless one is passed in.
 */
package ai.belmelor.core

import ai.belmelor.core.scanning.Image
import ai.belmelor.core.shipments.models.ParsedDocument
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow

@OptIn(ExperimentalUuidApi::class)
internal class CaptureActivitiesSessionImpl(
    override val id: String = Uuid.generateV7().toString(),
    private val docImpl: DocumentCaptureSessionImpl,
    private val objImpl: ObjectCaptureSessionImpl
) : Belmelor.CaptureActivitiesSession,
    Belmelor.DocumentCaptureSession by docImpl,
    Belmelor.ObjectCaptureSession by objImpl {
        /**
         * Cancels both delegates, the document session first.
         */
        override fun cancel() {
            docImpl.cancel()
            objImpl.cancel()
        }
}
