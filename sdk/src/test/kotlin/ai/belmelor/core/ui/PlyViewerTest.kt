/*
 * Makes a processed scan whose snapshot is the eight corners of a box, fetches its cloud as PLY
 * and re-exports it as Draco. It then loads each format through the viewer's controller and waits
 * for the renderer to lay the labels' box over the cloud. currentBoxSize is cleared before each
 * load, so each wait ends only on that load's result.
 */
package ai.belmelor.core.ui

import ai.belmelor.backend.writePly
import ai.belmelor.core.TestSdk
import ai.belmelor.core.files.DracoFiles
import ai.belmelor.core.files.PLYFiles
import ai.belmelor.core.files.PLYMetadata
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.fetchPlyBytes
import ai.belmelor.core.ui.ply_renderer.PlyRenderer
import ai.belmelor.core.ui.ply_renderer.PlyRendererController
import ai.belmelor.core.ui.ply_renderer.TouchableGLSurfaceView
import android.opengl.GLSurfaceView
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlyViewerTest {
    /** The corners of a 1 x 2 x 3 m box, zipped as a snapshot. */
    private fun snapshotZip(): ByteArray {
        // Index i is vertex i / 3 and axis i % 3. An axis gets axis + 1 when that bit of the
        // vertex number is set, else 0. For example, i = 14 is vertex 4 (binary 100), axis 2, bit
        // set, so 3f; i = 13 is axis 1, bit clear, so 0f. The 8 vertices cover every corner of 1 x
        // 2 x 3.
        val corners = FloatArray(24) { i -> if ((i / 3) shr (i % 3) and 1 == 1) (i % 3 + 1).toFloat() else 0f }
        // One zip entry named snapshot_0.ply holds the PLY-encoded corners.
        return ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("snapshot_0.ply")); it.write(writePly(corners)); it.closeEntry() }
        }.toByteArray()
    }

    @Test
    fun viewerLoadsPlyAndDracoBytesOfAProcessedScan() {
        val sdk = TestSdk.build()
        val plyBytes = runBlocking {
            val shipment = sdk.shipments.createShipment("PLY test", null).getOrThrow()
            val scanId = sdk.shipments.createShipmentScan(shipment.id, "Object", null, null, null, null, null, null, null,
                ShipmentScanType.OBJECT).getOrThrow().id
            val validation = SnapshotValidation(true, false, false, emptyList(), 1, 0.0, 0.0)
            // Processing turns the uploaded snapshot into the scan's cloud, which fetchPlyBytes
            // then downloads.
            sdk.shipments.processCloudDimensions(snapshotZip(), shipment.id, scanId, null, validation).getOrThrow()
            sdk.shipments.fetchShipmentScans(shipment.id).getOrThrow().single().fetchPlyBytes()
        }
        val drcFile = Files.createTempDirectory("ply").resolve("scan.drc").toOkioPath()
        // The PLY vertices are written to a temporary .drc file with empty metadata, then read
        // back as bytes, so both formats reach loadData as raw bytes.
        DracoFiles.export(PLYFiles.read(plyBytes).vertices, PLYMetadata(), drcFile)
        val drcBytes = FileSystem.SYSTEM.read(drcFile) { readByteArray() }

        // Host wiring of the viewer: the renderer on a GL surface, bound to the controller.
        val labels = Point3(10f, 20f, 30f)
        // The labels are in inches; the renderer keeps its box size in meters.
        val renderer = PlyRenderer(TestSdk.context, dimensionLabels = labels)
        val view = TouchableGLSurfaceView(TestSdk.context, renderer).apply {
            setEGLContextClientVersion(2)
            setRenderer(renderer)
            // Frames are drawn only on request, not continuously.
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }
        val controller = PlyRendererController().apply { bind(view, renderer) }

        // The box of the labels is laid only over a cloud that has points.
        for (bytes in listOf(plyBytes, drcBytes)) {
            renderer.currentBoxSize = null
            controller.loadData(bytes)
            TestSdk.idleUntil { renderer.currentBoxSize != null }
            // 10, 20 and 30 in become 0.254, 0.508 and 0.762 m.
            assertEquals(labels.inchesToMeters(), renderer.currentBoxSize)
        }
        // The Draco round trip keeps all 8 corners.
        assertEquals(8, DracoFiles.read(drcBytes).vertices.size)
        controller.unbind()
    }
}
