package ai.belmelor.example

import ai.belmelor.backend.BackendStandIn
import ai.belmelor.core.Belmelor
import ai.belmelor.core.instance
import ai.belmelor.core.ui.document_capture.DocumentCaptureActivity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host under Robolectric against the backend stand-in, printing what it shows.
 * README: mvn -B -q test -pl sdk -am -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    /**
     * Checks the condition first, then runs the posted main-thread work and sleeps 20 ms. It does
     * this for up to 500 rounds, about 10 s of sleep, before it fails.
     */
    private fun idle(until: () -> Boolean) {
        repeat(500) { if (until()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        error("the example host did not get there")
    }

    @Test
    fun run() {
        // The backend stand-in comes first: one organization and a user with an API key.
        val backend = BackendStandIn().apply { start(); addUser("example-key", "host@example.com", "password", "Example", "Host") }
        println("backend stand-in at ${backend.baseUrl}")

        val intent = Intent(ApplicationProvider.getApplicationContext(), ExampleHostActivity::class.java)
            .putExtra(ExampleHostActivity.EXTRA_BACKEND, backend.baseUrl)
            .putExtra(ExampleHostActivity.EXTRA_API_KEY, "example-key")
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        // Only the success branch of the host's fold starts with "Shipments", so a listing failure
        // makes this wait run out.
        idle { host.shipmentsText.text.startsWith("Shipments") }
        println("host shows: ${host.shipmentsText.text}")

        // A shipment made through the SDK shows up when the host lists again.
        runBlocking { Belmelor.instance.shipments.createShipment("Example shipment").getOrThrow() }
        // A second host runs onCreate again, which rebuilds the SDK and lists anew. The wait
        // expects exactly one shipment, the one just created.
        val again = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        idle { again.shipmentsText.text.startsWith("Shipments (1)") }
        println("host shows: ${again.shipmentsText.text}")

        again.captureButton.performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // The click only records the start on the shadow application. nextStartedActivity then
        // takes that intent off the record.
        idle { app.peekNextStartedActivity() != null }
        val started = app.nextStartedActivity
        // The screen is built from the very intent the SDK sent, so its title can only come from
        // what that intent carries.
        val screen = Robolectric.buildActivity(DocumentCaptureActivity::class.java, started).setup().get()
        val title = screen.findViewById<TextView>(ai.belmelor.core.R.id.instruction_text).text
        println("document capture screen opened: \"$title\"")
        assertEquals("Align Pick Ticket", title.toString())
        backend.stop()
    }
}
