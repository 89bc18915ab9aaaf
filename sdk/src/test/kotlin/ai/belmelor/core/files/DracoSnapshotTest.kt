/*
 * Writes three vertices and a set of scan metadata with SnapshotFiles.exportSnapshot, then reads
 * the file back with DracoFiles. The test checks that the vertices and the metadata survive the
 * round trip unchanged.
 */
package ai.belmelor.core.files

import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import ai.belmelor.core.shipments.models.LocationData
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toPath
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DracoSnapshotTest {
    @Test
    fun snapshotExportedThroughDracoReadsBackTheSamePointsAndMetadata() = runBlocking {
        val points = listOf(
            PointCloudVertex(0.1f, -0.25f, 1.5f, 1f, 0f, 0f),
            PointCloudVertex(-2.75f, 0.5f, 0.003f, 0f, 1f, 0f),
            PointCloudVertex(3f, 4f, -5f, 0f, 0f, 1f, 0f),
        )
        val metadata = PLYMetadata(
            weight = 12.5f, palletCount = 2, dimensions = Point3(1.2f, 0.8f, 1f), volume = 0.96f,
            estFreightClass = "85.0", location = LocationData(47.5, -122.25),
        )
        val folder = Files.createTempDirectory("snapshots").toString()

        // The file goes into the given folder, named after the base name with a .drc extension, so
        // "snapshot-0" becomes snapshot-0.drc.
        val file = SnapshotFiles.exportSnapshot(points, metadata, folder, "snapshot-0")

        assertEquals(folder.toPath().resolve("snapshot-0.drc"), file)
        val bytes = FileSystem.SYSTEM.read(file) { readByteArray() }
        assertEquals(points, DracoFiles.read(bytes).vertices)
        // readMetadata reports vertexCount from the written points, 3 here. The expected value
        // copies that count into the metadata that was passed in.
        assertEquals(metadata.copy(vertexCount = 3), DracoFiles.readMetadata(bytes))
    }
}
