/*
 * Starts the object capture screen without the camera permission and checks that it asks for
 * CAMERA with request code 0 and stays open. It then grants the permission and hands the result
 * back by hand. This device has no ARCore support, so the screen shows a toast and finishes.
 */
package ai.belmelor.core.ui

import ai.belmelor.core.TestSdk
import ai.belmelor.core.ui.scanner.ScanActivity
import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    @Test
    fun scanScreenAsksForTheCameraThenClosesWithoutArCore() {
        val app = TestSdk.context as Application
        TestSdk.build().startObjectCaptureActivity(TestSdk.context)
        TestSdk.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // The activity is built from the intent the SDK started, so it carries the SDK's extras.
        val activity = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()

        // Without the camera permission the screen asks for it (request code 0) and waits.
        val request = shadowOf(activity).lastRequestedPermission!!
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(0, request.requestCode)
        assertTrue(!activity.isFinishing)

        // Once granted, the screen checks ARCore, which this device does not have: it says so and closes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not deliver permission results by itself, so the callback is called
        // with the code the screen asked with.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)
        assertEquals("AR support is unknown for this device", ShadowToast.getTextOfLatestToast())
    }
}
