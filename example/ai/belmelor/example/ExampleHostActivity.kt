/*
 * Sample host screen with one text view and one button. It points the SDK at the backend origin
 * from its intent, builds the SDK with the intent's API key, lists the shipments into the text
 * view, and opens the document capture screen when the button is clicked. The origin override is
 * set before build, and the listing coroutine uses the instance that build produced.
 */
package ai.belmelor.example

import ai.belmelor.core.Belmelor
import ai.belmelor.core.builder
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.instance
import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A short example host: builds the SDK with an API key against the backend given in its intent,
 * lists the shipments, and starts the document capture screen.
 */
class ExampleHostActivity : Activity() {
    /**
     * Public so that RunExample can read the listing and click the button.
     */
    lateinit var shipmentsText: TextView
    lateinit var captureButton: Button
    /**
     * MainScope runs on the main dispatcher, so the coroutine below can set the text view directly
     * after the fetch resumes.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shipmentsText = TextView(this).apply { text = "Loading shipments..." }
        captureButton = Button(this).apply { text = "Capture document" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(shipmentsText)
            addView(captureButton)
        })

        // getStringExtra gives null when the extra is absent, and that null is stored unchanged.
        BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = intent.getStringExtra(EXTRA_BACKEND)
        // The !! throws a NullPointerException in onCreate when the intent has no EXTRA_API_KEY.
        Belmelor.builder
            .apiKey(intent.getStringExtra(EXTRA_API_KEY)!!)
            .context(this)
            .sharedPreferences(getSharedPreferences("example_host", MODE_PRIVATE))
            .build()

        scope.launch {
            val trees = Belmelor.instance.shipments.fetchAllShipmentData(pollScansEvery = null)
            // fold takes the first lambda on success and the second on failure. For example, two
            // shipments give "Shipments (2):" followed by one "- title" line for each.
            shipmentsText.text = trees.fold(
                { list -> "Shipments (${list.size}):" + list.joinToString("") { "\n- ${it.shipment.title}" } },
                { error -> "Failed to list shipments: ${error.message}" },
            )
        }

        captureButton.setOnClickListener {
            // RunExample checks that this block makes the screen's instruction read "Align Pick
            // Ticket".
            Belmelor.instance.startDocumentCaptureActivity(this) { titlesNoun = "Pick Ticket" }
        }
    }

    override fun onDestroy() {
        // Cancelling stops a listing that is still in flight, so it cannot write to the views of a
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_BACKEND = "backend"
        const val EXTRA_API_KEY = "api_key"
    }
}
