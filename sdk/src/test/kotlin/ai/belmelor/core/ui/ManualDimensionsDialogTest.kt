/*
 * Opens the manual dimensions dialog for a fresh scan and fills the three inch fields. It checks
 * that Save stays disabled until all three hold a value, and that saving hands the Dimensions to
 * onSave and closes the dialog. It then checks that the scan on the test backend later holds the
 * values in meters.
 */
package ai.belmelor.core.ui

import ai.belmelor.backend.num
import ai.belmelor.core.R
import ai.belmelor.core.TestSdk
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.ShipmentScanType
import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ManualDimensionsDialogTest {
    @Test
    fun promptSavesEnteredDimensionsToTheScanAndKeepsSaveOffWhileAFieldIsEmpty() {
        val sdk = TestSdk.build()
        val (shipmentId, scanId) = runBlocking {
            val shipment = sdk.shipments.createShipment("Manual dimensions test", null).getOrThrow()
            shipment.id to sdk.shipments.createShipmentScan(shipment.id, "Object", null, null, null, null, null, null, null,
                ShipmentScanType.OBJECT).getOrThrow().id
        }
        // A plain activity hosts the dialog, which needs a window to show in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var saved: Dimensions? = null
        sdk.promptManualDimensionsForShipmentScan(activity, scanId) { onSave = { saved = it } }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The button is looked up after the prompt has shown the dialog; before that it has none.
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        dialog.findViewById<EditText>(R.id.length_input)!!.setText("40")
        dialog.findViewById<EditText>(R.id.width_input)!!.setText("30")
        // Two fields out of three are filled, so Save stays off.
        assertFalse(save.isEnabled)

        dialog.findViewById<EditText>(R.id.height_input)!!.setText("20")
        assertTrue(save.isEnabled)
        save.performClick()
        // The Dimensions arguments follow the field order: length 40, width 30, height 20.
        assertEquals(Dimensions(40f, 30f, 20f), saved)
        assertFalse(dialog.isShowing)

        // Inches are sent as meters, the longer horizontal side as depth.
        TestSdk.idleUntil { TestSdk.backend.scans(shipmentId).single().num("manual_depth") != null }
        val scan = TestSdk.backend.scans(shipmentId).single()
        // 40 x 0.0254 = 1.016 m, 30 gives 0.762 m and 20 gives 0.508 m. The 1e-4 tolerance absorbs
        // float rounding.
        assertEquals(40 * 0.0254, scan.num("manual_depth")!!, 1e-4)
        assertEquals(30 * 0.0254, scan.num("manual_width")!!, 1e-4)
        assertEquals(20 * 0.0254, scan.num("manual_height")!!, 1e-4)
    }
}
