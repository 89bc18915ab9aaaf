/*
 * Runs ARCoreScanner against ArDevice, a simulated device walking round a box, with shadows
 * standing in for ARCore and ML Kit. The calls come in this order: attach a preview, let tracking
 * settle, start capturing, walk, pause, then capture. The captured frames must pass
 * SnapshotValidator and leave at least ten snapshot files. The result must also hold the box's
 * barcode, and a minimum-volume box fitted to points above the floor must match the scene's box.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.AndroidAppContext
import ai.belmelor.core.files.BaseFiles
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.pointclouds.PLYProcessing
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.validation.SnapshotValidator
import ai.belmelor.stubs.arcore.ArDevice
import ai.belmelor.stubs.arcore.ShadowArCoreApk
import ai.belmelor.stubs.arcore.ShadowArGLSurfaceView
import ai.belmelor.stubs.arcore.ShadowSession
import ai.belmelor.stubs.mlkit.ShadowBarcodeScanning
import ai.belmelor.stubs.mlkit.ShadowInputImage
import android.content.Context
import android.opengl.GLSurfaceView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowArCoreApk::class, ShadowSession::class, ShadowArGLSurfaceView::class, ShadowBarcodeScanning::class, ShadowInputImage::class],
    instrumentedPackages = ["com.google.ar.core", "com.google.mlkit.vision"],
)
class ArCoreScannerSceneTest {
    @After
    fun resetDevice() = ArDevice.reset()

    @Test
    fun walkingRoundTheBoxGivesItsSnapshotsBarcodeAndSize() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // BaseFiles is initialised before the scanner so snapshot files have somewhere to go.
        BaseFiles.init(AndroidAppContext(context))
        val scanner = ARCoreScanner(context)
        scanner.attachPreview(GLSurfaceView(context))
        // 2.5 s of simulated frames before capturing starts.
        ArDevice.run(2_500)
        scanner.startCapturing()
        // 11 s of simulated frames while capturing.
        ArDevice.run(11_000)
        scanner.pauseCapturing()
        // This waits in real time, unlike the simulated time of ArDevice.run, before the results
        // are read.
        Thread.sleep(1_000)
        // The folder id is read before captureScan.
        val folder = scanner.currentScanFolderId
        val result = scanner.captureScan()

        val validation = SnapshotValidator.validateSnapshots(PointCloudFrame.toSnapshotInfos(result.frames), result.allPoses, result.estimatedProgress)
        assertTrue(validation.desciptionMessage, validation.isValid)
        assertTrue(SnapshotFiles.listSnapshotFiles(folder).size >= 10)
        assertEquals(listOf("12345678"), result.barcodes.map { it.text })

        val scene = ArDevice.scene
        // Points within 2 cm of the floor are dropped, so the fitted box holds only the object.
        val boxPoints = result.frames.flatMap { it.points }.filter { it.y > scene.floorY + 0.02f }
        val box = PLYProcessing(boxPoints.toMutableList()).findMinimumVolumeBox()
        // The horizontal sides are sorted because the fitted box's yaw decides which side lies on
        // x and which on z. The expected sides are 0.6 and 1.0, within 3 cm.
        val sides = listOf(box.extent.x, box.extent.z).sorted()
        assertEquals(0.6f, sides[0], 0.03f)
        assertEquals(1.0f, sides[1], 0.03f)
        // The height is the highest kept point above the floor, expected to be 0.8.
        assertEquals(0.8f, boxPoints.maxOf { it.y } - scene.floorY, 0.03f)
    }
}
