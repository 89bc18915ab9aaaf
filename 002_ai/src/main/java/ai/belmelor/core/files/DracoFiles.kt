/*
 * Converts point clouds to and from Draco-compressed bytes through DracoCodec, and stores scan
 * metadata alongside them as plain text. Export flattens each vertex into three position floats
 * and four color bytes, builds a key-value metadata block and writes the compressed result to
 * disk. Read does the reverse and scales color bytes back to the 0..1 range. Metadata lines have
 * the form "key value", and readMetadata decodes the whole buffer again just to reach that text.
 */
package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.PlanePointCloudFrameJson
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import ai.belmelor.core.scanning.pointclouds.toPointCloudFrameJson
import ai.belmelor.core.shipments.models.LocationData
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer

object DracoFiles : BaseFiles() {
    private const val TAG = "DracoFiles"
    private val fileSystem: FileSystem = FileSystem.SYSTEM
    private val json = Json

    /**
     * Looks for a sibling JPEG with the same base name, so /scans/p1.drc gives /scans/p1.jpg; it
     * returns null when the path has no parent or the image does not exist.
     */
    fun findThumbnailFor(drcFile: Path): Path? = drcFile.parent?.let {
        val jpg = it.resolve(drcFile.name.substringBeforeLast('.') + ".jpg")
        if (fileSystem.exists(jpg)) jpg else null
    }

    fun read(bytes: ByteArray): PLYFiles.PLYData {
        val decoded = DracoCodec.decodePointCloud(bytes)
        Log.d(TAG, "Decoded ${decoded.pointCount} points from Draco buffer")

        val points = ArrayList<PointCloudVertex>(decoded.pointCount)
        for (i in 0 until decoded.pointCount) {
            // Positions hold three floats per point and colors hold four bytes per point, so point
            // 2 reads positions 6..8 and colors 8..11.
            val p = i * 3
            val c = i * 4
            // Masking with 0xFF reads each color byte as unsigned before scaling, so a stored byte
            // of -1 becomes 255 and then 1.0f.
            points.add(PointCloudVertex(
                x = decoded.positions[p],
                y = decoded.positions[p + 1],
                z = decoded.positions[p + 2],
                r = (decoded.colors[c].toInt() and 0xFF) / 255f,
                g = (decoded.colors[c + 1].toInt() and 0xFF) / 255f,
                b = (decoded.colors[c + 2].toInt() and 0xFF) / 255f,
                a = (decoded.colors[c + 3].toInt() and 0xFF) / 255f,
            ))
        }
        // Only vertices are decoded, and the second list is always empty.
        return PLYFiles.PLYData(points, emptyList())
    }

    /**
     * A buffer without metadata text parses as an empty string, so every field keeps its default.
     */
    fun readMetadata(bytes: ByteArray): PLYMetadata = parseMetadataText(
        DracoCodec.decodePointCloud(bytes).metadataText ?: ""
    )

    private fun parseMetadataText(text: String): PLYMetadata {
        var vertexCount = 0
        var weight: Float? = null
        var palletCount = 1
        // These defaults are returned for absent keys. The two count fields also keep their value
        // when the text is not a valid integer.
        var dimensions: Point3 = Point3.zero
        var volume: Float? = null
        var estFreightClass: String? = null
        var location: LocationData? = null
        var barcodes = emptyList<BaseBarcode>()

        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            // Splits at the first space only, so "weight 12.5" yields key "weight" and value
            // "12.5". Lines with no space are skipped, as are keys not matched below, such as the
            // frame- entries.
            val spaceIndex = trimmed.indexOf(' ')
            if (spaceIndex == -1) continue
            val key = trimmed.substring(0, spaceIndex)
            val value = trimmed.substring(spaceIndex + 1)
            // A negative weight or volume becomes null, which undoes the -1 written by
            // buildMetadataText. "None" maps back to null for the freight class and the location.
            when (key) {
                "vertexCount" -> vertexCount = value.toIntOrNull() ?: vertexCount
                "weight" -> weight = value.toFloatOrNull()?.takeIf { it >= 0f }
                "palletCount" -> palletCount = value.toIntOrNull() ?: palletCount
                "dimensions" -> dimensions = Point3.fromString(value)
                "volume" -> volume = value.toFloatOrNull()?.takeIf { it >= 0f }
                "estFreightClass" -> estFreightClass = if (value == "None") null else value
                "location" -> location = value.takeIf { it != "None" }?.split(",")
                    ?.let { LocationData(latitude = it[0].toDouble(), longitude = it[1].toDouble()) }
                "barcodes" -> barcodes = emptyList()
            }
        }

        return PLYMetadata(
            vertexCount = vertexCount,
            weight = weight,
            palletCount = palletCount,
            dimensions = dimensions,
            volume = volume,
            estFreightClass = estFreightClass,
            location = location,
            barcodes = barcodes,
        )
    }

    fun export(points: List<PointCloudVertex>, metadata: PLYMetadata, filePath: Path): Path {
        // Rejects any path without the .drc suffix by throwing Error rather than an exception.
        if (!filePath.toString().endsWith(".drc")) {
            throw Error("The path for the Draco file to export must end with '.drc': $filePath")
        }
        filePath.parent?.let { fileSystem.createDirectories(it) }

        val positions = FloatArray(points.size * 3)
        val colors = ByteArray(points.size * 4)
        for (i in points.indices) {
            val p = points[i]
            positions[i * 3] = p.x
            positions[i * 3 + 1] = p.y
            positions[i * 3 + 2] = p.z
            // Scales 0..1 colors to bytes with clamping: 0.5 gives 127, and 1.2 gives 306, which
            // is clamped to 255 and stored as byte -1.
            colors[i * 4] = (p.r * 255).toInt().coerceIn(0, 255).toByte()
            colors[i * 4 + 1] = (p.g * 255).toInt().coerceIn(0, 255).toByte()
            colors[i * 4 + 2] = (p.b * 255).toInt().coerceIn(0, 255).toByte()
            colors[i * 4 + 3] = (p.a * 255).toInt().coerceIn(0, 255).toByte()
        }

        // The vertex count written here comes from the points list, not from metadata.vertexCount.
        val metadataText = buildMetadataText(metadata, points.size)
        val compressed = DracoCodec.encodePointCloud(positions, colors, points.size, metadataText)
        fileSystem.sink(filePath).buffer().use { it.write(compressed) }

        Log.d(TAG, "export drc (${compressed.size} bytes for ${points.size} points) at: $filePath")
        return filePath
    }

    private fun buildMetadataText(metadata: PLYMetadata, vertexCount: Int): String = buildString {
        appendLine("vertexCount $vertexCount")
        // A missing weight or volume is written as -1, so the reader can tell it apart from real
        // non-negative values.
        appendLine("weight ${metadata.weight ?: -1f}")
        appendLine("palletCount ${metadata.palletCount}")
        appendLine("dimensions ${metadata.dimensions ?: Point3.zero}")
        appendLine("volume ${metadata.volume ?: -1f}")
        appendLine("estFreightClass ${metadata.estFreightClass ?: "None"}")
        appendLine("location ${metadata.location?.let { "${it.latitude},${it.longitude}" } ?: "None"}")
        appendLine("barcodes [${metadata.barcodes.joinToString(",")}]")
        // Frame debug values are written only when present, and the parser in this object does not
        // read these frame- keys back.
        metadata.frameDebugValues?.let { debugValues ->
            appendLine("frame-cameraPosition ${debugValues.cameraPosition.x},${debugValues.cameraPosition.y},${debugValues.cameraPosition.z}")
            appendLine("frame-orientationDegrees ${debugValues.orientationDegrees}")
            appendLine("frame-cameraSpaceToFrameSpace ${debugValues.cameraSpaceToFrameSpace}")
            appendLine("frame-frameSpaceToWorldSpace ${debugValues.frameSpaceToWorldSpace}")
            appendLine("frame-cameraSpaceToWorldSpace ${debugValues.cameraSpaceToWorldSpace}")
            val planesJson = debugValues.planes.map { it.toPointCloudFrameJson() }
                .let { json.encodeToString(ListSerializer(PlanePointCloudFrameJson.serializer()), it) }
            appendLine("frame-planes $planesJson")
            appendLine("frame-timestamp ${debugValues.timestamp}")
            appendLine("frame-lightEstimatePixelIntensity ${debugValues.lightEstimatePixelIntensity}")
            appendLine("frame-lightEstimateColorCorrection ${debugValues.lightEstimateColorCorrection.joinToString(",")}")
        }
    }
}
