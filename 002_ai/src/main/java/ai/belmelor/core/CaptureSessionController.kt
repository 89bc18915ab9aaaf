/*
 * Gives a session's queued ids and a way to cancel it.
 */
package ai.belmelor.core

public interface CaptureSessionController {
    public val queueIds: List<String>
    public fun cancel()
}
