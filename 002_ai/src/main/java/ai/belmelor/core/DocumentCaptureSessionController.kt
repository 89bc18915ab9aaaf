/*
 * Adds a config, a timestamped byte upload and queueIds to the public document session.
 */
package ai.belmelor.core

interface DocumentCaptureSessionController: CaptureSessionController, Belmelor.DocumentCaptureSession {

    val config: Belmelor.DocumentCaptureConfig

    fun upload(byteArray: ByteArray, timestamp: Long)

    override fun cancel()

    override val queueIds: List<String>
}
