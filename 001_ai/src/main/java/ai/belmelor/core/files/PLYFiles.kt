/*
 * Reads and writes PLY point-cloud files kept in a "ply" folder under the app's files directory.
 * Reading starts from raw bytes: findHeaderEnd and parseHeaderFromBytes collect the format,
 * element counts, property types, the header end offset and a "dimensions" comment into
 * HeaderInfo. read then hands the body to the ASCII or binary parser and wraps the result in
 * PLYData with a box from the origin to those dimensions. Writing goes the other way: export emits
 * an ASCII body and exportBinary a little-endian one, both with float x/y/z and uchar
 * red/green/blue/alpha per vertex, after a header whose comment lines carry the metadata. Colors
 * are 0–255 bytes on disk and 0..1 floats in PointCloudVertex, and face indices come back one
 * higher than in the file.
 */
package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.feature_points.FeaturePoint
import ai.belmelor.core.scanning.pointclouds.Plane
import ai.belmelor.core.scanning.pointclouds.PlanePointCloudFrameJson
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import ai.belmelor.core.scanning.pointclouds.toPointCloudFrameJson

import android.content.Context

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.json.Json

object PLYFiles {
    private val TAG = "PLYFiles"

    /**
     * Refers to the default Json configuration, which writes compact single-line JSON, so each
     * serialized list below stays on one header comment line.
     */
    private val json = Json

    // ---------------- Storage API ----------------

    fun getFolder(context: Context): File =
        File(context.filesDir, "ply").apply { if (!exists()) mkdirs() }

    /**
     * Resolves a name inside the "ply" folder, which getFolder creates on first use; the returned
     * file need not exist.
     */
    fun getFile(context: Context, fileName: String): File =
        File(getFolder(context), fileName)

    /**
     * Keeps only direct children whose extension is "ply" in any letter case, newest modification
     * time first; a null from listFiles, as when the folder cannot be listed, gives an empty list.
     */
    fun listAllFiles(context: Context): List<File> = getFolder(context)
        .listFiles()
        ?.filter { it.extension.lowercase() == "ply" }
        ?.sortedByDescending { it.lastModified() }
        ?: emptyList()

    /**
     * Looks for a sibling JPEG with the same base name, so scan.ply pairs with scan.jpg in the
     * same folder; returns null when that file is absent.
     */
    fun findThumbnailFor(plyFile: File): File? {
        val jpg = File(plyFile.parentFile, plyFile.nameWithoutExtension + ".jpg")
        return jpg.takeIf { it.exists() }
    }

    /**
     * Result of read and the parse helpers: vertices in file order, triangle faces with 1-based
     * indices, and dimensionsBox, which only read fills in from the header's dimensions comment;
     * the parse helpers leave it null.
     */
    data class PLYData(
        val vertices: List<PointCloudVertex>,
        val faces: List<PLYFace>,

        var dimensionsBox: PointCloudBox? = null
    )

    /**
     * Represents a face in a PLY file.
     */
    data class PLYFace(
        val v1: Int,
        val v2: Int, 
        val v3: Int
    )


    /**
     * Finds the position after the header/body separator "end_header\n" in the binary data.
     */
    private fun findHeaderEnd(data: ByteArray): Int {
        // Search for "end_header\n" which is 11 bytes
        val searchLimit = data.size
        /**
         * Stops 10 bytes early so that i + 9 stays inside the array. The whole data is searched,
         * so a header of any length is found.
         */
        for (i in 0 until searchLimit - 10) {
            // Ten bytes are compared at each offset, so the first "end_header" anywhere in the
            // data wins; the returned value is both the byte length of the header text and the
            // offset where the body begins.
            if (data[i] == 'e'.code.toByte() &&
                data[i + 1] == 'n'.code.toByte() &&
                data[i + 2] == 'd'.code.toByte() &&
                data[i + 3] == '_'.code.toByte() &&
                data[i + 4] == 'h'.code.toByte() &&
                data[i + 5] == 'e'.code.toByte() &&
                data[i + 6] == 'a'.code.toByte() &&
                data[i + 7] == 'd'.code.toByte() &&
                data[i + 8] == 'e'.code.toByte() &&
                data[i + 9] == 'r'.code.toByte()) {
                // Found "end_header", now find the newline after it
                var pos = i + 10
                // Skips any trailing characters, such as a carriage return, up to the line feed
                // that ends the header line.
                while (pos < data.size && data[pos] != '\n'.code.toByte()) {
                    pos++
                }
                // Returns the offset just past the line feed; if "end_header" is followed by a
                // single '\r' as the last byte, no line feed is found and data.size is returned,
                // leaving an empty body.
                return if (pos < data.size) pos + 1 else pos
            }
        }
        /**
         * Also reached for any buffer of 10 bytes or fewer, since the search loop then never runs.
         */
        throw IllegalArgumentException("Could not find 'end_header' in PLY file")
    }

    /**
     * Parses only the header and fills the metadata from it: the vertex count, the dimensions and
     * their product (2 × 3 × 4 gives 24, or 0 without a dimensions comment). The other metadata
     * comment lines that export writes are not read here; estFreightClass and location are set to
     * null and barcodes to an empty list.
     */
    fun readHeaders(byteArray: ByteArray): PLYMetadata {
        val headerInfo = parseHeaderFromBytes(byteArray)
        return PLYMetadata(
            headerInfo.vertexCount,
            null,
            1,
            headerInfo.dimensions,
            headerInfo.dimensions.x * headerInfo.dimensions.y * headerInfo.dimensions.z,
            estFreightClass = null,
            location = null,
            barcodes = emptyList(),
        )
    }

    /**
     * Reads a PLY file from binary data in memory and returns its contents as PLYData.
     *
     * @param byteArray The binary PLY file data
     * @return PLYData containing the vertices and faces
     * @throws IllegalArgumentException If the PLY file is invalid
     * @throws UnsupportedOperationException If the PLY file uses an unsupported format
     */
    fun read(byteArray: ByteArray): PLYData {
        // Throws IllegalArgumentException for a missing terminator, a first line other than "ply"
        // or a negative count; a count that is not an integer surfaces as NumberFormatException
        // from toInt.
        val headerInfo = parseHeaderFromBytes(byteArray)

        Log.d(TAG, "PLY format: ${headerInfo.format}, vertices: ${headerInfo.vertexCount}, faces: ${headerInfo.faceCount}")

        // Parse data based on format
        val data = when {
            // Only the exact token "ascii" selects the text parser; any other format is either
            // routed by its "binary" prefix or rejected below.
            headerInfo.format == "ascii" -> parseAsciiPLY(byteArray, headerInfo.headerEndPos, headerInfo.vertexCount, headerInfo.faceCount, headerInfo.vertexProperties)
            headerInfo.format.startsWith("binary") -> {
                // Only a format naming big_endian switches to big-endian; binary_little_endian and
                // any other binary variant are read as little-endian.
                val isBigEndian = headerInfo.format.contains("big_endian")
                parseBinaryPLY(byteArray, headerInfo.headerEndPos, headerInfo.vertexCount, headerInfo.faceCount, headerInfo.vertexProperties, isBigEndian)
            }
            else -> throw UnsupportedOperationException("Unsupported PLY format: ${headerInfo.format}")
        }
        // The box spans from the origin to the header dimensions, so it carries size only; with no
        // dimensions comment both corners are Point3.zero.
        return  PLYData(
            data.vertices,
            data.faces,
            PointCloudBox(
                Point3.zero,
                headerInfo.dimensions
            )
        )
    }

    /**
     * Parses the PLY header from bytes.
     */
    @Suppress("SpellCheckingInspection")
    private fun parseHeaderFromBytes(data: ByteArray): HeaderInfo {
        // Find header (text part)
        val headerEndPos = findHeaderEnd(data)
        // The decoded text includes the "end_header" line and its line feed, so lines() yields a
        // trailing empty line, which the loop below never reaches because it stops at end_header.
        val headerText = String(data, 0, headerEndPos, Charsets.US_ASCII)
        val headerLines = headerText.lines()

        // Check if the file is a valid PLY file
        if (headerLines.firstOrNull()?.trim() != "ply") {
            // A leading blank line also fails this check, because only the first line is compared.
            throw IllegalArgumentException("Not a valid PLY file - missing 'ply' header: ${headerLines.firstOrNull()}")
        }

        // Parse format
        var format = ""
        // Counts default to 0 and dimensions to Point3.zero when the header has no matching
        // element or comment line; if an element appears twice, the later line wins.
        var vertexCount = 0
        var faceCount = 0
        val vertexProperties = mutableMapOf<String, String>() // property name to type
        var dimensions = Point3.zero

        var lineIndex = 0

        while (lineIndex < headerLines.size) {
            val line = headerLines[lineIndex].trim()
            lineIndex++

            if (line == "end_header") {
                break
            }

            // Splits on single spaces, so tokens are positional; a doubled space yields an empty
            // token and shifts the later ones. Unknown keywords such as obj_info are ignored.
            val parts = line.split(" ")
            // The format and comment branches index parts[1], so a bare "format" or "comment" line
            // throws IndexOutOfBoundsException.
            when (parts[0]) {
                "format" -> format = parts[1]
                "element" -> {
                    val element = parts[1]
                    if (element == "vertex") {
                        // toInt throws NumberFormatException for a non-numeric count; a negative
                        // count parses and is rejected after the loop.
                        vertexCount = parts[2].toInt()
                    } else if (element == "face") {
                        faceCount = parts[2].toInt()
                    }
                }
                "property" -> {
                    if (parts.size >= 3) {
                        // property float x
                        // property uchar red
                        val propType = parts[1]
                        val propName = parts[2]
                        // Properties of every element share this map, keyed by the third token:
                        // "property list uchar int vertex_indices" stores "list" under "uchar",
                        // and a later property with the same name replaces an earlier one.
                        vertexProperties[propName] = propType
                    }
                }
                "comment" -> {
                    // Only the token after "dimensions" is passed to Point3.fromString; the other
                    // comment lines export writes, such as weight or barcodes, are skipped here.
                    if (parts[1] == "dimensions") {
                        dimensions = Point3.fromString(parts[2])
                    }
                }
            }
        }

        if (vertexCount < 0 || faceCount < 0) {
            throw IllegalArgumentException("Invalid element count in PLY header: vertices $vertexCount, faces $faceCount")
        }

        return HeaderInfo(
            format = format,
            vertexCount = vertexCount,
            faceCount = faceCount,
            vertexProperties = vertexProperties,
            dimensions = dimensions,
            headerEndPos = headerEndPos
        )
    }

    /**
     * Parses ASCII PLY data.
     */
    private fun parseAsciiPLY(
        data: ByteArray,
        dataStartPos: Int,
        vertexCount: Int,
        faceCount: Int,
        vertexProperties: Map<String, String>
    ): PLYData {
        // Color columns are detected by presence only. Values are read in the fixed order x, y, z,
        // red, green, blue, alpha whatever order the header lists them in, so any extra column
        // after z is read as the next color.
        val hasRed = vertexProperties.containsKey("red")
        val hasGreen = vertexProperties.containsKey("green")
        val hasBlue = vertexProperties.containsKey("blue")
        val hasAlpha = vertexProperties.containsKey("alpha")

        // Pre-allocate arrays to avoid ArrayList resizing overhead; each line takes at least one byte
        val vertices = Array(minOf(vertexCount, data.size - dataStartPos).coerceAtLeast(0)) { PointCloudVertex(0f, 0f, 0f, 1f, 1f, 1f, 1f) }
        // bytePos walks the body one line at a time. Slots never written, because a line was empty
        // or unparsable or the body ran out, keep the default opaque white vertex at the origin
        // and are still returned.
        var bytePos = dataStartPos

        // Parse vertices; every line, even an empty or unparsable one, uses up one vertex slot
        var vertexLine = 0
        // Each pass consumes one line up to and including its line feed; a '\r' before the '\n' is
        // removed by trim.
        while (vertexLine < vertexCount && bytePos < data.size) {
            val lineStart = bytePos
            while (bytePos < data.size && data[bytePos] != '\n'.code.toByte()) {
                bytePos++
            }
            val lineEnd = bytePos
            if (lineStart < lineEnd) {
                val line = String(data, lineStart, lineEnd - lineStart, Charsets.US_ASCII).trim()

                // Parse space-separated values manually
                var pos = 0
                var spaceIdx = line.indexOf(' ', pos)
                // continue leaves bytePos on the line feed without counting the line; the next
                // pass then sees an empty line there and counts it. This is how a line with fewer
                // than two spaces still uses one slot but stays at its default.
                if (spaceIdx == -1) continue

                // toFloat throws NumberFormatException for a non-numeric token, which ends the
                // whole read.
                val x = line.substring(pos, spaceIdx).toFloat()
                pos = spaceIdx + 1

                spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue
                val y = line.substring(pos, spaceIdx).toFloat()
                pos = spaceIdx + 1

                spaceIdx = line.indexOf(' ', pos)
                // z may be the last token, as in "1.0 2.0 3.0" with no colors; pos then moves to
                // the line end and every color falls back to 1.0.
                val z = if (spaceIdx == -1) {
                    line.substring(pos).toFloat()
                } else {
                    line.substring(pos, spaceIdx).toFloat()
                }
                pos = if (spaceIdx == -1) line.length else spaceIdx + 1

                val r: Float
                val g: Float
                val b: Float
                val a: Float

                if (hasRed && pos < line.length) {
                    spaceIdx = line.indexOf(' ', pos)
                    // Dividing by 255 maps byte values to 0..1, e.g. 255 → 1.0 and 51 → 0.2; the
                    // result is not clamped, so 510 gives 2.0.
                    r = (if (spaceIdx == -1) line.substring(pos) else line.substring(pos, spaceIdx)).toFloat() / 255.0f
                    pos = if (spaceIdx == -1) line.length else spaceIdx + 1
                } else {
                    // A channel missing from the header or from the end of the line defaults to
                    // fully on.
                    r = 1.0f
                }

                if (hasGreen && pos < line.length) {
                    spaceIdx = line.indexOf(' ', pos)
                    g = (if (spaceIdx == -1) line.substring(pos) else line.substring(pos, spaceIdx)).toFloat() / 255.0f
                    pos = if (spaceIdx == -1) line.length else spaceIdx + 1
                } else {
                    g = 1.0f
                }

                if (hasBlue && pos < line.length) {
                    spaceIdx = line.indexOf(' ', pos)
                    b = (if (spaceIdx == -1) line.substring(pos) else line.substring(pos, spaceIdx)).toFloat() / 255.0f
                    pos = if (spaceIdx == -1) line.length else spaceIdx + 1
                } else {
                    b = 1.0f
                }

                if (hasAlpha && pos < line.length) {
                    // Alpha takes the rest of the line as one token, so it must be the last
                    // column.
                    a = line.substring(pos).toFloat() / 255.0f
                } else {
                    a = 1.0f
                }

                // Stores by line number, so a vertex index stays aligned with its line even when
                // earlier lines were skipped.
                vertices[vertexLine] = PointCloudVertex(x, y, z, r, g, b, a)
            }
            // At the end of data this moves bytePos past data.size, which the loop condition then
            // stops.
            bytePos++ // Skip newline
            vertexLine++
        }

        // Parse faces
        // Pre-allocate face array
        val faces = Array(minOf(faceCount, data.size - bytePos).coerceAtLeast(0)) { PLYFace(0, 0, 0) }
        // faceIdx counts only stored triangles, and the loop runs until faceCount of them are
        // stored or the data ends, so skipped lines do not use up the face count.
        var faceIdx = 0

        while (faceIdx < faceCount && bytePos < data.size) {
            val lineStart = bytePos
            while (bytePos < data.size && data[bytePos] != '\n'.code.toByte()) {
                bytePos++
            }
            val lineEnd = bytePos
            if (lineStart < lineEnd) {
                val line = String(data, lineStart, lineEnd - lineStart, Charsets.US_ASCII).trim()

                // Parse space-separated values manually
                var pos = 0
                var spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue

                val vertCount = line.substring(pos, spaceIdx).toInt()
                // A non-triangle such as "4 0 1 2 3" takes the continue path: the line is dropped,
                // and the empty pass that follows moves past its line feed without counting a
                // face.
                if (vertCount != 3) continue // Only triangular faces are supported

                pos = spaceIdx + 1
                spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue
                // Example: "3 0 1 2" becomes PLYFace(1, 2, 3); toInt throws NumberFormatException
                // on a non-integer index.
                val v1 = line.substring(pos, spaceIdx).toInt() + 1 // Adjust to 1-based index
                pos = spaceIdx + 1

                spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue
                val v2 = line.substring(pos, spaceIdx).toInt() + 1
                pos = spaceIdx + 1

                // v3 takes the rest of the line, so a trailing extra token makes toInt throw.
                val v3 = line.substring(pos).toInt() + 1

                faces[faceIdx++] = PLYFace(v1, v2, v3)
            }
            bytePos++ // Skip newline
        }

        Log.d(TAG, "Parsed ${vertices.size} vertices and ${faceIdx} faces from ASCII PLY")
        // take(faceIdx) drops the unused preallocated face slots. Vertices are returned at full
        // allocated length, defaults included, which is also the count the log above reports.
        return PLYData(vertices.asList(), faces.take(faceIdx))
    }

    /**
     * Parses binary PLY data.
     */
    private fun parseBinaryPLY(
        data: ByteArray,
        headerEndPos: Int,
        vertexCount: Int,
        faceCount: Int,
        vertexProperties: Map<String, String>,
        isBigEndian: Boolean
    ): PLYData {
        // Create a ByteBuffer wrapping the data portion
        val buffer = ByteBuffer.wrap(data, headerEndPos, data.size - headerEndPos)
        // wrap puts the buffer's position at headerEndPos and its limit at the end of the array.
        // The byte order set here governs every float, double and int read below.
        buffer.order(if (isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)

        // Pre-allocate arrays; each vertex takes at least 12 bytes
        val vertices = Array(minOf(vertexCount, buffer.remaining() / 12).coerceAtLeast(0)) { PointCloudVertex(0f, 0f, 0f, 1f, 1f, 1f, 1f) }
        // vertexIdx counts vertices actually read; array slots past it keep their defaults and are
        // still returned.
        var vertexIdx = 0

        // Parse vertices
        for (i in 0 until vertexCount) {
            // Make sure we have enough data left
            if (buffer.remaining() < 12) { // At least x,y,z as float
                // Stopping when fewer than three floats remain also keeps vertexIdx within the
                // array sized by remaining / 12.
                break
            }

            // Read position
            val x = if (vertexProperties["x"] == "float" || vertexProperties["x"] == "float32") buffer.float else buffer.double.toFloat()
            // Only the type names float and float32 read 4 bytes; any other type, or a coordinate
            // missing from the header, is read as an 8-byte double.
            val y = if (vertexProperties["y"] == "float" || vertexProperties["y"] == "float32") buffer.float else buffer.double.toFloat()
            val z = if (vertexProperties["z"] == "float" || vertexProperties["z"] == "float32") buffer.float else buffer.double.toFloat()

            // Read each color channel if present
            val r = if (vertexProperties.containsKey("red") && buffer.remaining() >= 1) {
                (buffer.get().toInt() and 0xFF) / 255.0f
            } else {
                1.0f
            }
            // Like red, each channel is an unsigned byte masked with 0xFF, so a stored 0xFF gives
            // 255 and 1.0 rather than a negative value. Channels are read in the fixed order red,
            // green, blue, alpha, and absent ones default to 1.0.
            val g = if (vertexProperties.containsKey("green") && buffer.remaining() >= 1) {
                (buffer.get().toInt() and 0xFF) / 255.0f
            } else {
                1.0f
            }
            val b = if (vertexProperties.containsKey("blue") && buffer.remaining() >= 1) {
                (buffer.get().toInt() and 0xFF) / 255.0f
            } else {
                1.0f
            }
            val a = if (vertexProperties.containsKey("alpha") && buffer.remaining() >= 1) {
                (buffer.get().toInt() and 0xFF) / 255.0f
            } else {
                1.0f
            }

            vertices[vertexIdx++] = PointCloudVertex(x, y, z, r, g, b, a)
        }

        // Face slots are sized by the bytes left, since each face record takes at least its one
        // count byte.
        val faces = Array(minOf(faceCount, buffer.remaining()).coerceAtLeast(0)) { PLYFace(0, 0, 0) }
        var faceIdx = 0

        // Parse faces
        for (i in 0 until faceCount) {
            // Make sure we have enough data left
            if (buffer.remaining() < 1) {
                break
            }

            // Read vertex count
            val vertCount = buffer.get().toInt() and 0xFF

            // Each face is taken as a uchar count followed by 4-byte ints, whatever list types the
            // header declares; a triangle with 12 bytes left becomes a 1-based PLYFace, e.g.
            // indices 0, 1, 2 → (1, 2, 3).
            if (vertCount == 3 && buffer.remaining() >= 12) { // 3 vertices * 4 bytes each
                val v1 = buffer.int + 1 // Adjust to 1-based index
                val v2 = buffer.int + 1
                val v3 = buffer.int + 1

                faces[faceIdx++] = PLYFace(v1, v2, v3)
            } else {
                // Skip unsupported face format (e.g., quads)
                for (j in 0 until vertCount) {
                    // Other counts are skipped int by int so the next face's count byte is read
                    // from the right offset; ints that no longer fit are left unread.
                    if (buffer.remaining() >= 4) {
                        buffer.int
                    }
                }
            }
        }

        Log.d(TAG, "Parsed ${vertexIdx} vertices and ${faceIdx} faces from binary PLY")
        return PLYData(vertices.asList(), faces.take(faceIdx))
    }

    /**
     * Exports a point cloud to a .ply file with the provided metadata.
     *
     * @param points The list of point cloud vertices to export
     * @param metadata The metadata (weight, barcodes, frame debug, etc.) to write into the header
     * @param contextFilesDir The directory whose "ply" subfolder receives the file
     * @param fileName The name of the file to write (must end with .ply)
     *
     * @throws Error If fileName doesn't end with ".ply"
     */
    fun export(
        points: List<PointCloudVertex>,
        metadata: PLYMetadata,
        contextFilesDir: File,
        fileName: String = "${UUID.randomUUID()}.ply"
    ): File {
        // Places the file under the "ply" subfolder of the given directory, the same folder
        // getFolder uses when that directory is context.filesDir; the default name is a random
        // UUID with a .ply suffix. Folder creation, the suffix check and writing all happen in the
        // path overload.
        val plyFolder = File(contextFilesDir, "ply")
        val f = File(plyFolder, fileName)
        val path = f.path

        Log.d(TAG, "export ply at: ${path}")

        return export(points, metadata, path)
    }
    /**
     * Exports a point cloud to a .ply file with the provided metadata.
     *
     * @param points The list of point cloud vertices to export
     * @param metadata The metadata (weight, barcodes, frame debug, etc.) to write into the header
     * @param filePath The absolute path to write the file to (must end with .ply)
     *
     * @throws Error If filePath doesn't end with ".ply"
     */
    fun export(
        points: List<PointCloudVertex>,
        metadata: PLYMetadata,
        filePath: String
    ): File {
        // Writes an ASCII PLY in the layout parseAsciiPLY reads: the header lists vertex
        // properties and metadata comments, then one line per vertex follows.
        val file = File(filePath)

        // Verify directory exists
        val directory = file.parentFile
        // The parent folder is created before the suffix check, so a rejected path can still leave
        // a new directory behind.
        if (!directory.exists()) {
            directory.mkdirs()
        }
        // java.lang.Error is not an Exception, so catch blocks for Exception do not see this
        // failure.
        if (!filePath.endsWith(".ply")) {
            throw Error("The path for the PLY file to export must end with '.ply': $filePath")
        }

        // use closes both streams even when writing throws, flushing the 32 KB buffer on close; an
        // existing file at the path is overwritten.
        FileOutputStream(file).use { fos: FileOutputStream ->
            BufferedWriter(OutputStreamWriter(fos), 32 * 1024).use { writer ->

                // Header
                writer.append("ply").append('\n')
                writer.append("format ascii 1.0").append('\n')
                writer.append("element vertex ${points.size}").append('\n')
                writer.append("property float x").append('\n')
                writer.append("property float y").append('\n')
                writer.append("property float z").append('\n')
                // Declaring colors as uchar tells readers to expect 0..255 integers in the last
                // four columns.
                writer.append("property uchar red").append('\n')
                writer.append("property uchar green").append('\n')
                writer.append("property uchar blue").append('\n')
                writer.append("property uchar alpha").append('\n')

                // Write metadata
                metadata.let { md ->
                    writer.append("comment weight ${md.weight ?: -1f}").append('\n')
                    // Along with the weight line, null values are written as -1, Point3.zero or
                    // None; of these comment lines, parseHeaderFromBytes reads back only
                    // dimensions.
                    writer.append("comment palletCount ${md.palletCount}").append('\n')
                    writer.append("comment dimensions ${md.dimensions ?: Point3.zero}").append('\n')
                    writer.append("comment volume ${md.volume ?: -1f}").append('\n')
                    writer.append("comment estFreightClass ${md.estFreightClass ?: "None"}").append('\n')
                    writer.append(
                        "comment location ${
                            if (md.location != null) "${md.location!!.latitude},${md.location!!.longitude}" else "None"
                        }"
                    ).append('\n')
                    // Barcodes are joined with commas inside brackets, e.g. [A1,B2]; an empty list
                    // gives [].
                    writer.append("comment barcodes [${md.barcodes.joinToString(",")}]").append('\n')

                    // Frame debug values are optional; include if present
                    md.frameDebugValues?.let { frame ->
                        writer.append("comment frame-cameraPosition ${frame.cameraPosition.x},${frame.cameraPosition.y},${frame.cameraPosition.z}").append('\n')
                        writer.append("comment frame-orientationDegrees ${frame.orientationDegrees}").append('\n')
                        writer.append("comment frame-cameraSpaceToFrameSpace ${frame.cameraSpaceToFrameSpace}").append('\n')
                        writer.append("comment frame-frameSpaceToWorldSpace ${frame.frameSpaceToWorldSpace}").append('\n')
                        writer.append("comment frame-cameraSpaceToWorldSpace ${frame.cameraSpaceToWorldSpace}").append('\n')
                        // Planes are mapped through toPointCloudFrameJson before serialization
                        // here, while exportBinary serializes Plane directly, so the two formats
                        // carry different plane JSON.
                        val planesBase64 = json.encodeToString(
                            ArrayListSerializer(PlanePointCloudFrameJson.serializer()),
                            frame.planes.map { it.toPointCloudFrameJson() }
                        )
                        writer.append("comment frame-planes ${planesBase64}").append('\n')
                        writer.append("comment frame-timestamp ${frame.timestamp}").append('\n')
                        // The light-estimate lines appear only in this ASCII export; exportBinary
                        // omits them.
                        writer.append("comment frame-lightEstimatePixelIntensity ${frame.lightEstimatePixelIntensity}").append('\n')
                        writer.append("comment frame-lightEstimateColorCorrection ${frame.lightEstimateColorCorrection.joinToString(",")}").append('\n')
                        val featurePointsBase64 = json.encodeToString(
                            ArrayListSerializer(FeaturePoint.serializer()),
                            frame.featurePoints
                        )
                        writer.append("comment frame-featurePoints ${featurePointsBase64}").append('\n')
                    }
                }


                // No face element is declared, so read returns an empty face list for files
                // written here.
                writer.append("end_header").append('\n')

                // Write vertex lines
                val sb = StringBuilder(70)
                // sb and fastBuf are reused for every vertex; appendInt and appendFloat each fill
                // fastBuf and copy it into sb before returning, so one buffer serves all seven
                // values.
                val fastBuf = CharArray(20)
                for (p in points) {
                    sb.setLength(0)
                    // Colors are scaled to 0..255 by truncation and then clamped, e.g. 0.5 → 127
                    // and 1.2 → 255; read divides by 255 again, so 0.5 comes back as about 0.498.
                    val ri = (((p.r * 255).toInt()).coerceIn(0, 255))
                    val gi = (((p.g * 255).toInt()).coerceIn(0, 255))
                    val bi = (((p.b * 255).toInt()).coerceIn(0, 255))
                    val ai = (((p.a * 255).toInt()).coerceIn(0, 255))

                    appendFloat(sb, p.x, fastBuf)
                    sb.append(' ')
                    appendFloat(sb, p.y, fastBuf)
                    sb.append(' ')
                    appendFloat(sb, p.z, fastBuf)
                    sb.append(' ')
                    appendInt(sb, ri, fastBuf)
                    sb.append(' ')
                    appendInt(sb, gi, fastBuf)
                    sb.append(' ')
                    appendInt(sb, bi, fastBuf)
                    sb.append(' ')
                    appendInt(sb, ai, fastBuf)

                    // newLine uses the platform line separator while header lines end in '\n'; the
                    // ASCII parser splits on '\n' and trims any '\r'.
                    writer.append(sb)
                    writer.newLine()
                }
            }
        }


        return file
    }

    // Number formatting helpers that write digits into a shared char buffer from its end
    private fun appendInt(sb: StringBuilder, value: Int, buffer: CharArray) {
        // Digits are produced least significant first and stored from the end of buffer backwards,
        // e.g. 305 fills the last three cells with 3, 0, 5 and copies that tail. Zero returns
        // early because the loop below would write no digits for it.
        if (value == 0) {
            sb.append('0')
            return
        }
        var v = value
        var pos = buffer.size - 1
        val neg = v < 0
        if (neg) v = -v
        while (v > 0) {
            buffer[pos--] = ('0' + (v % 10))
            v /= 10
        }
        if (neg) buffer[pos--] = '-'
        // pos ends one cell before the first written character, so pos + 1 is where the copy
        // starts and the length is the number of cells written.
        sb.append(buffer, pos + 1, buffer.size - pos - 1)
    }

    /**
     * Formats with exactly six fractional digits by rounding to millionths, e.g. 1.25 → 1250000 →
     * "1.250000" and 0.05 → 50000 → "0.050000". NaN and Infinity are written as words, which
     * toFloat parses back when the file is read.
     */
    private fun appendFloat(sb: StringBuilder, value: Float, buffer: CharArray, precision: Int = 6) {
        // Handle NaN and Infinity
        if (value.isNaN()) { sb.append("NaN"); return }
        if (value.isInfinite()) { sb.append("Infinity"); return }

        // Handle negative values
        var v = value
        // The sign is written separately so the integer and fraction parts come from a
        // non-negative value, e.g. -2.5 gives "-" then "2.500000".
        if (v < 0f) {
            sb.append('-')
            v = -v
        }

        // Scale to six decimal places
        val multiplier = 1e6f
        val scaled = (v * multiplier).roundToInt()

        // Extract integer and fractional parts
        val intPart = scaled / 1000000
        // fracPart is below 1,000,000 and has at most six digits; the fixed six-step loop below
        // pads it with leading zeros, e.g. 50000 → "050000".
        val fracPart = scaled % 1000000

        // Append integer part
        appendInt(sb, intPart, buffer)
        sb.append('.')

        // Append fractional part (with leading zeros if needed)
        var pos = buffer.size - 1
        // buffer is reused from its end after appendInt has already copied the integer digits into
        // sb, so the two uses do not interfere.
        var frac = fracPart
        repeat(6) {
            buffer[pos--] = ('0' + (frac % 10))
            frac /= 10
        }
        sb.append(buffer, pos + 1, buffer.size - pos - 1)
    }

    /**
     * Writes the same vertex properties as export in binary_little_endian form: an ASCII header
     * followed by 16 bytes per vertex, three floats and four color bytes, the layout
     * parseBinaryPLY reads. A path without the .ply suffix throws java.lang.Error.
     */
    fun exportBinary(
        points: List<PointCloudVertex>,
        metadata:  PLYMetadata,
        filePath: String
    ): File {
        val file = File(filePath)

        // parentFile is null for a bare file name, in which case no folder is created.
        file.parentFile?.let { if (!it.exists()) it.mkdirs() }
        if (!filePath.endsWith(".ply")) {
            throw Error("The path for the PLY file to export must end with '.ply': $filePath")
        }

        // The header goes straight to fos before the buffered stream is wrapped around it, which
        // keeps the header bytes ahead of the binary body.
        FileOutputStream(file).use { fos ->
            // Header (ASCII)
            val header = buildString {
                append("ply").append('\n')
                append("format binary_little_endian 1.0").append('\n')
                append("element vertex ${points.size}").append('\n')
                append("property float x").append('\n')
                append("property float y").append('\n')
                append("property float z").append('\n')
                append("property uchar red").append('\n')
                append("property uchar green").append('\n')
                append("property uchar blue").append('\n')
                append("property uchar alpha").append('\n')
                metadata.let { md ->
                    append("comment weight ${md.weight ?: -1f}").append('\n')
                    append("comment palletCount ${md.palletCount}").append('\n')
                    append("comment dimensions ${md.dimensions ?: Point3.zero}").append('\n')
                    append("comment volume ${md.volume ?: -1f}").append('\n')
                    append("comment estFreightClass ${md.estFreightClass ?: "None"}").append('\n')
                    append("comment location ${if (md.location != null) "${md.location!!.latitude},${md.location!!.longitude}" else "None"}").append('\n')
                    append("comment barcodes [${md.barcodes.joinToString(",")}]").append('\n')

                    // Frame debug values are optional; include if present
                    md.frameDebugValues?.let { frame ->
                        append("comment frame-cameraPosition ${frame.cameraPosition.x},${frame.cameraPosition.y},${frame.cameraPosition.z}").append('\n')
                        append("comment frame-orientationDegrees ${frame.orientationDegrees}").append('\n')
                        append("comment frame-cameraSpaceToFrameSpace ${frame.cameraSpaceToFrameSpace}").append('\n')
                        append("comment frame-frameSpaceToWorldSpace ${frame.frameSpaceToWorldSpace}").append('\n')
                        append("comment frame-cameraSpaceToWorldSpace ${frame.cameraSpaceToWorldSpace}").append('\n')
                        // Unlike export, planes are serialized as Plane directly and no
                        // light-estimate lines are written.
                        val planesBase64 = json.encodeToString(
                            ArrayListSerializer(Plane.serializer()),
                            frame.planes
                        )
                        append("comment frame-planes ${planesBase64}").append('\n')
                        append("comment frame-timestamp ${frame.timestamp}").append('\n')
                        val featurePointsBase64 = json.encodeToString(
                            ArrayListSerializer(FeaturePoint.serializer()),
                            frame.featurePoints
                        )
                        append("comment frame-featurePoints ${featurePointsBase64}").append('\n')
                    }
                }
                append("end_header").append('\n')
            }

            // US-ASCII encoding replaces any non-ASCII character, such as one in a barcode, with
            // '?', so the header's byte length equals its character count.
            val headerBytes = header.toByteArray(Charsets.US_ASCII)
            fos.write(headerBytes)

            // Closing dos through use also closes fos, before the outer use closes it again; the
            // second close has no effect.
            DataOutputStream(BufferedOutputStream(fos)).use { dos ->
                for (p in points) {
                    // DataOutputStream writes ints big-endian, so reversing the bytes of each
                    // float's bit pattern gives little-endian order, e.g. 1.0f has bits 0x3F800000
                    // and is written as 00 00 80 3F.
                    dos.writeInt(java.lang.Integer.reverseBytes(java.lang.Float.floatToIntBits(p.x)))
                    dos.writeInt(java.lang.Integer.reverseBytes(java.lang.Float.floatToIntBits(p.y)))
                    dos.writeInt(java.lang.Integer.reverseBytes(java.lang.Float.floatToIntBits(p.z)))
                    // Colors use the same truncate-and-clamp rule as export; writeByte keeps the
                    // low 8 bits, which after clamping is the whole value.
                    val rb = (p.r * 255).toInt().coerceIn(0, 255)
                    val gb = (p.g * 255).toInt().coerceIn(0, 255)
                    val bb = (p.b * 255).toInt().coerceIn(0, 255)
                    val ab = (p.a * 255).toInt().coerceIn(0, 255)
                    dos.writeByte(rb)
                    dos.writeByte(gb)
                    dos.writeByte(bb)
                    dos.writeByte(ab)
                }
                dos.flush()
            }
        }

        return file
    }

    /**
     * Internal class to hold header information.
     */
    private data class HeaderInfo(
        val format: String,
        val vertexCount: Int,
        val faceCount: Int,
        val vertexProperties: Map<String, String>,
        val dimensions: Point3,
        val headerEndPos: Int
    )
}
