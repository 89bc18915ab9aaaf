/*
 * Round-trips two vertices through PLYFiles' ASCII and binary writers. roundTrip gives each
 * exporter a fresh temporary scan.ply path and returns the bytes at the path the exporter hands
 * back. For the ASCII form the header is also checked.
 */
package ai.belmelor.core.files

import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import okio.FileSystem
import okio.Path.Companion.toPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PlyFilesTest {
    private val points = listOf(
        PointCloudVertex(0.125f, -1.5f, 2f, 1f, 0f, 0f),
        PointCloudVertex(-0.5f, 0.25f, 3.75f, 0f, 1f, 1f),
    )
    /**
     * Only dimensions are set, so the header test can check them read back as (1, 2, 3).
     */
    private val metadata = PLYMetadata(dimensions = Point3(1f, 2f, 3f))

    private fun roundTrip(export: (List<PointCloudVertex>, PLYMetadata, okio.Path) -> okio.Path): ByteArray {
        val path = Files.createTempDirectory("ply").toString().toPath().resolve("scan.ply")
        // Reads the path that export returns, not the one passed in.
        return FileSystem.SYSTEM.read(export(points, metadata, path)) { readByteArray() }
    }

    @Test
    fun asciiPlyReadsBackPointsAndHeader() {
        val bytes = roundTrip(PLYFiles::export)
        // The exported bytes must pass the PLY format check before they are parsed.
        assertTrue(PLYFiles.looksLikePly(bytes))
        assertEquals(points, PLYFiles.read(bytes).vertices)
        val header = PLYFiles.readHeaders(bytes)
        // vertexCount in the header counts the written points, 2 here.
        assertEquals(2, header.vertexCount)
        assertEquals(Point3(1f, 2f, 3f), header.dimensions)
    }

    @Test
    fun binaryPlyReadsBackPoints() {
        assertEquals(points, PLYFiles.read(roundTrip(PLYFiles::exportBinary)).vertices)
    }
}
