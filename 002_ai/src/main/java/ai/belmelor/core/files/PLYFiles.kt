/*
 * Reads and writes PLY point-cloud files kept in a folder per scanner ID. For reading,
 * findHeaderEnd finds where the body starts and parseHeaderFromBytes turns the header into a
 * HeaderInfo. read then hands the body to the ASCII or the binary parser, while readHeaders uses
 * only the header. export and exportBinary write the same header, with the metadata as comment
 * lines, followed by an ASCII or a little-endian binary vertex body. Colors are scaled to 0..1 on
 * read and to 0..255 on write, and face indices are shifted up by one when parsed.
 */
package ai.belmelor.core.files

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.pointclouds.Plane
import ai.belmelor.core.scanning.pointclouds.PlanePointCloudFrameJson
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import ai.belmelor.core.scanning.pointclouds.toPointCloudFrameJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer

object PLYFiles : BaseWriteFiles() {
    private const val TAG = "PLYFiles"
    private val fileSystem: FileSystem = FileSystem.SYSTEM
    /**
     * Default Json instance, used only to encode the frame-planes comment in both exporters.
     */
    private val json = Json

    /**
     * One triangle. As produced by the parsers, each index is the file's 0-based vertex index plus
     * one.
     */
    data class PLYFace(
        val v1: Int,
        val v2: Int,
        val v3: Int
    )

    /**
     * The parsers leave dimensionsBox null; only read fills it, from the header's dimensions
     * comment.
     */
    data class PLYData(
        val vertices: List<PointCloudVertex>,
        val faces: List<PLYFace>,
        var dimensionsBox: PointCloudBox? = null
    )

    /**
     * vertexProperties maps property name to declared type for every property line in the header,
     * whatever element it belongs to. headerEndPos is the index just past the newline that ends
     * the end_header line.
     */
    private data class HeaderInfo(
        val format: String,
        val vertexCount: Int,
        val faceCount: Int,
        val vertexProperties: Map<String, String>,
        val dimensions: Point3,
        val headerEndPos: Int // Position where binary data starts
    )

    /**
     * Matches the ten-byte token starting at each offset in turn, within the first 64KB only. An
     * array shorter than eleven bytes makes the range empty and goes straight to the exception.
     */
    private fun findHeaderEnd(byteArray: ByteArray): Int {
        val searchLimit = minOf(65536, byteArray.size) // Limit search to first 64KB
        for (i in 0 until searchLimit - 10) {
            if (byteArray[i] == 'e'.code.toByte() &&
                byteArray[i + 1] == 'n'.code.toByte() &&
                byteArray[i + 2] == 'd'.code.toByte() &&
                byteArray[i + 3] == '_'.code.toByte() &&
                byteArray[i + 4] == 'h'.code.toByte() &&
                byteArray[i + 5] == 'e'.code.toByte() &&
                byteArray[i + 6] == 'a'.code.toByte() &&
                byteArray[i + 7] == 'd'.code.toByte() &&
                byteArray[i + 8] == 'e'.code.toByte() &&
                byteArray[i + 9] == 'r'.code.toByte()) {
                // Skips the rest of the token's line, including a trailing '\r' if the file uses
                // CRLF line endings.
                var pos = i + 10

                while (pos < byteArray.size && byteArray[pos] != '\n'.code.toByte()) {
                    pos++
                }
                // If no newline follows the token, the array size is returned, so the body is
                // empty.
                return if (pos < byteArray.size) pos + 1 else pos
            }
        }
        throw IllegalArgumentException("Could not find 'end_header' in PLY file")
    }
    
    /**
     * Path to the folder where all pointcloud files should be stored
     */
    fun getScannerFolder(scannerFolderId: String): Path {
        // Creates <files dir>/PLY_FILES/<scannerFolderId> if it is missing, so getFile and
        // listAllFiles also create the folder as a side effect.
        val scannerFolder = getFilesDirectory().resolve("PLY_FILES").resolve(scannerFolderId)
        fileSystem.createDirectories(scannerFolder)
        return scannerFolder
    }

    /**
     * Only builds the path; the file itself is not checked or created.
     */
    fun getFile(scannerFolderId: String, fileName: String): Path {
        return getScannerFolder(scannerFolderId).resolve(fileName)
    }

    fun listAllFiles(scannerFolderId: String): List<Path> {
        val folder = getScannerFolder(scannerFolderId)
        // listOrNull yields null when the folder cannot be listed, which becomes an empty list.
        // The extension match ignores case, and results are ordered newest first.
        return fileSystem.listOrNull(folder)
            ?.filter { it.extension.lowercase() == "ply" }
            ?.sortedByDescending { it.lastModified }
            ?: emptyList()
    }

    /**
     * Looks for a sibling JPEG with the same base name, e.g. scans/a1.ply gives scans/a1.jpg. A
     * name without a dot keeps its whole name as the base.
     */
    fun findThumbnailFor(plyFile: Path): Path? {
        val parent = plyFile.parent ?: return null
        val baseName = plyFile.name.substringBeforeLast('.')
        val candidate = parent.resolve("$baseName.jpg")
        return if (fileSystem.exists(candidate)) candidate else null
    }

    /**
     * Read and parse PLY file headers to extract metadata without parsing the vertex data
     * @param byteArray The byte array containing the PLY file
     * @return PLYMetadata containing vertex count, dimensions and volume
     */
    fun readHeaders(byteArray: ByteArray): PLYMetadata {
        // Volume is the product of the header's dimensions, e.g. 1.2 × 0.8 × 1.5 = 1.44. It is 0
        // when the header has no dimensions comment, because dimensions then stays Point3.zero.
        // palletCount is always 1 here, whatever the file's comments say.
        val headerInfo = parseHeaderFromBytes(byteArray)
        return PLYMetadata(
            vertexCount = headerInfo.vertexCount,
            weight = null,
            palletCount = 1,
            dimensions = headerInfo.dimensions,
            volume = headerInfo.dimensions.x * headerInfo.dimensions.y * headerInfo.dimensions.z,
            location = null,
            frameDebugValues = null,
            barcodes = emptyList(),
        )
    }

    /**
     * Returns true if the first few bytes look like a PLY header.
     * Accepts an optional UTF-8 BOM before the "ply" token.
     */
    fun looksLikePly(bytes: ByteArray): Boolean {
        if (bytes.size < 3) return false

        // Skip UTF-8 BOM if present
        var idx = 0
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            idx = 3
        }

        // A file holding only the three BOM bytes leaves nothing to compare and returns false.
        if (bytes.size - idx < 3) return false

        // Each byte is masked to 0..255, turned into a char and lowercased, so "PLY" and "Ply" are
        // accepted as well.
        fun b(i: Int) = bytes[i].toInt().and(0xFF).toChar().lowercaseChar()
        return b(idx) == 'p' && b(idx + 1) == 'l' && b(idx + 2) == 'y'
    }


    /**
     * Parses the header, bounds the declared counts against the body size, then picks the body
     * parser from the format token.
     */
    fun read(byteArray: ByteArray): PLYData {
        val headerInfo = parseHeaderFromBytes(byteArray)

        Log.d(TAG, "PLY format: ${headerInfo.format}, vertices: ${headerInfo.vertexCount}, faces: ${headerInfo.faceCount}")

        // Every vertex and face takes at least one byte of the body
        val dataSize = byteArray.size - headerInfo.headerEndPos
        // This rejects negative counts and counts too large to be real before any array is
        // allocated. For example, a header claiming 1,000,000 vertices over a 500-byte body throws
        // IllegalArgumentException here.
        require(headerInfo.vertexCount in 0..dataSize) { "Invalid PLY vertex count: ${headerInfo.vertexCount}" }
        require(headerInfo.faceCount in 0..dataSize) { "Invalid PLY face count: ${headerInfo.faceCount}" }

        // Get vertex and face data
        val plyData = when {
            // Only the exact token "ascii" takes this branch. Binary formats choose their byte
            // order below: any format containing "big_endian" is read big-endian, any other binary
            // format little-endian.
            headerInfo.format == "ascii" -> parseAsciiPLY(
                byteArray,
                headerInfo.headerEndPos,
                headerInfo.vertexCount,
                headerInfo.faceCount,
                headerInfo.vertexProperties
            )

            headerInfo.format.startsWith("binary") -> parseBinaryPLY(
                byteArray,
                headerInfo.headerEndPos,
                headerInfo.vertexCount,
                headerInfo.faceCount,
                headerInfo.vertexProperties,
                headerInfo.format.contains("big_endian")
            )

            else -> throw UnsupportedOperationException("Unsupported PLY format: ${headerInfo.format}")
        }

        // Return PLYData with original header dimensions
        return PLYData(
            vertices = plyData.vertices,
            faces = plyData.faces,
            dimensionsBox = PointCloudBox(
                center = Point3.zero,
                size = headerInfo.dimensions
            )
        )
    }

    /**
     * Decodes the header bytes as UTF-8 and splits them with lines(), which accepts \n, \r\n and
     * \r endings. The first line, trimmed, must be exactly "ply".
     */
    private fun parseHeaderFromBytes(byteArray: ByteArray): HeaderInfo {
        val headerEndPos = findHeaderEnd(byteArray)
        val headerText = byteArray.sliceArray(0 until headerEndPos).decodeToString()
        val lines = headerText.lines()

        // Verify PLY header
        require(lines.firstOrNull()?.trim() == "ply") { "Not a valid PLY file - missing 'ply' header: ${lines.firstOrNull()}" }

        // Parse header information
        var format = ""
        // Missing element lines leave the counts at 0. A missing format line leaves "", which read
        // then rejects as unsupported.
        var vertexCount = 0
        var faceCount = 0
        val vertexProperties = mutableMapOf<String, String>()
        var dimensions = Point3.zero

        var i = 1
        while (i < lines.size) {
            val line = lines[i].trim()
            if (line == "end_header") break
            // Tokens are split on single spaces, so doubled spaces produce empty tokens that match
            // no keyword. A keyword line missing its argument throws IndexOutOfBoundsException,
            // and a non-numeric count throws NumberFormatException.
            val parts = line.split(" ")
            when (parts[0]) {
                "format" -> format = parts[1]
                "element" -> when (parts[1]) {
                    "vertex" -> vertexCount = parts[2].toInt()
                    "face" -> faceCount = parts[2].toInt()
                }
                "property" -> {
                    if (parts.size >= 3) {
                        // Entries are keyed by the third token and later lines overwrite earlier
                        // ones. For example, "property list uchar int vertex_indices" is stored as
                        // "uchar" → "list".
                        vertexProperties[parts[2]] = parts[1] // property_name -> type
                    }
                }
                "comment" -> {
                    if (parts.getOrNull(1) == "dimensions") {
                        // Only the third token is passed to Point3.fromString, and a later
                        // dimensions comment replaces an earlier one.
                        dimensions = Point3.fromString(parts[2])
                    }
                }
            }
            i++
        }

        return HeaderInfo(format, vertexCount, faceCount, vertexProperties, dimensions, headerEndPos)
    }

    /**
     * Assumes each vertex line lists x, y and z, then red, green, blue and alpha in that order for
     * whichever of them the header declares.
     */
    private fun parseAsciiPLY(byteArray: ByteArray, dataStartPos: Int, vertexCount: Int, faceCount: Int, vertexProperties: Map<String, String>): PLYData {
        val hasRed = vertexProperties.containsKey("red")
        val hasGreen = vertexProperties.containsKey("green")
        val hasBlue = vertexProperties.containsKey("blue")
        val hasAlpha = vertexProperties.containsKey("alpha")

        // Every slot starts as an opaque white point at the origin, and stays that way if its line
        // is blank or cannot be split.
        val vertices = Array(vertexCount) { PointCloudVertex(0f, 0f, 0f, 1f, 1f, 1f, 1f) }

        var bytePos = dataStartPos
        var lineNum = 0

        // Parse vertices
        while (lineNum < vertexCount && bytePos < byteArray.size) {
            val lineStart = bytePos
            while (bytePos < byteArray.size && byteArray[bytePos] != '\n'.code.toByte()) {
                bytePos++
            }
            // A blank line yields no vertex but still uses up one of the vertexCount lines.
            if (lineStart < bytePos) {
                // trim also drops a trailing '\r' from CRLF files.
                val line = byteArray.sliceArray(lineStart until bytePos).decodeToString().trim()
                var pos = 0

                // Parse x, y, z coordinates
                var spaceIdx = line.indexOf(' ', pos)
                // continue leaves bytePos on the '\n'. The next pass then sees an empty line and
                // advances both bytePos and lineNum, so a line such as "5" uses up one vertex slot
                // and leaves the default vertex in it.
                if (spaceIdx == -1) continue
                val x = line.substring(pos, spaceIdx).toFloat()
                pos = spaceIdx + 1

                spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue
                val y = line.substring(pos, spaceIdx).toFloat()
                pos = spaceIdx + 1

                spaceIdx = line.indexOf(' ', pos)
                // z may be the last token on the line when no color properties follow it.
                val z = if (spaceIdx == -1) line.substring(pos).toFloat() else line.substring(pos, spaceIdx).toFloat()
                pos = if (spaceIdx == -1) line.length else spaceIdx + 1

                // Parse color components if present
                var r = 1f; var g = 1f; var b = 1f; var a = 1f

                if (hasRed && pos < line.length) {
                    spaceIdx = line.indexOf(' ', pos)
                    // Color tokens are parsed as floats and divided by 255, e.g. "128" becomes
                    // about 0.502. A missing token leaves the component at 1.
                    r = if (spaceIdx == -1) line.substring(pos).toFloat() / 255f
                    else line.substring(pos, spaceIdx).toFloat() / 255f
                    pos = if (spaceIdx == -1) line.length else spaceIdx + 1
                }

                if (hasGreen && pos < line.length) {
                    spaceIdx = line.indexOf(' ', pos)
                    g = if (spaceIdx == -1) line.substring(pos).toFloat() / 255f
                    else line.substring(pos, spaceIdx).toFloat() / 255f
                    pos = if (spaceIdx == -1) line.length else spaceIdx + 1
                }

                if (hasBlue && pos < line.length) {
                    spaceIdx = line.indexOf(' ', pos)
                    b = if (spaceIdx == -1) line.substring(pos).toFloat() / 255f
                    else line.substring(pos, spaceIdx).toFloat() / 255f
                    pos = if (spaceIdx == -1) line.length else spaceIdx + 1
                }

                if (hasAlpha && pos < line.length) {
                    // Alpha takes the whole rest of the line as its token.
                    a = line.substring(pos).toFloat() / 255f
                }

                vertices[lineNum] = PointCloudVertex(x, y, z, r, g, b, a)
            }
            bytePos++ // Skip newline
            lineNum++
        }

        // Parse faces
        val faces = Array(faceCount) { PLYFace(0, 0, 0) }
        var faceNum = 0

        // Unlike the vertex loop, faceNum only advances when a face is stored, so blank or skipped
        // lines do not use up a face slot.
        while (faceNum < faceCount && bytePos < byteArray.size) {
            val lineStart = bytePos
            while (bytePos < byteArray.size && byteArray[bytePos] != '\n'.code.toByte()) {
                bytePos++
            }
            if (lineStart < bytePos) {
                val line = byteArray.sliceArray(lineStart until bytePos).decodeToString().trim()
                var pos = 0

                // Parse face format: "3 v1 v2 v3"
                var spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue
                val vertCount = line.substring(pos, spaceIdx).toInt()
                // A polygon line such as "4 0 1 2 3" is dropped, and the next line is read into
                // the same slot. Each continue here exits through the empty-line path on the
                // following pass.
                if (vertCount != 3) continue // Only support triangular faces
                pos = spaceIdx + 1

                spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue
                // For example, "3 0 1 2" is stored as PLYFace(1, 2, 3).
                val v1 = line.substring(pos, spaceIdx).toInt() + 1 // Convert 0-based to 1-based
                pos = spaceIdx + 1

                spaceIdx = line.indexOf(' ', pos)
                if (spaceIdx == -1) continue
                val v2 = line.substring(pos, spaceIdx).toInt() + 1 // Convert 0-based to 1-based
                pos = spaceIdx + 1

                val v3 = line.substring(pos).toInt() + 1 // Convert 0-based to 1-based

                faces[faceNum] = PLYFace(v1, v2, v3)
                faceNum++
            }
            bytePos++ // Skip newline
        }

        Log.d(TAG, "Parsed ${vertices.size} vertices and $faceNum faces from ASCII PLY")
        // Vertices keep their full declared length including default slots, while faces are
        // trimmed to the number actually stored.
        return PLYData(vertices.asList(), faces.take(faceNum))
    }

    /**
     * Copies the body into an okio Buffer, whose reads consume bytes from the front. Each vertex
     * is read as x, y, z and then one byte each for red, green, blue and alpha if declared; no
     * other vertex properties are read.
     */
    private fun parseBinaryPLY(data: ByteArray, headerEndPos: Int, vertexCount: Int, faceCount: Int, vertexProperties: Map<String, String>, isBigEndian: Boolean): PLYData {
        val buffer = Buffer()
        buffer.write(data, headerEndPos, data.size - headerEndPos)

        // Parse vertices
        val vertices = Array(vertexCount) { PointCloudVertex(0f, 0f, 0f, 1f, 1f, 1f, 1f) }
        var vertexIdx = 0

        repeat(vertexCount) {
            // return@repeat skips only this iteration. Once fewer than 12 bytes remain, every
            // later vertex keeps its default value. Double-typed coordinates need 24 bytes, so
            // reading past the end can still throw.
            if (buffer.size < 12) return@repeat // Need at least 12 bytes for x,y,z

            // Only the type names "float" and "float32" are read as 4 bytes. Every other declared
            // type for x, y or z is read as an 8-byte double and narrowed to Float.
            val x = if (vertexProperties["x"] == "float" || vertexProperties["x"] == "float32") readFloatEndian(buffer, isBigEndian) else readDoubleEndian(buffer, isBigEndian).toFloat()
            val y = if (vertexProperties["y"] == "float" || vertexProperties["y"] == "float32") readFloatEndian(buffer, isBigEndian) else readDoubleEndian(buffer, isBigEndian).toFloat()
            val z = if (vertexProperties["z"] == "float" || vertexProperties["z"] == "float32") readFloatEndian(buffer, isBigEndian) else readDoubleEndian(buffer, isBigEndian).toFloat()

            // Parse optional color and alpha if present
            val r = if (vertexProperties["red"] != null && buffer.size >= 1) (buffer.readByte().toInt() and 0xFF) / 255f else 1f
            val g = if (vertexProperties["green"] != null && buffer.size >= 1) (buffer.readByte().toInt() and 0xFF) / 255f else 1f
            val b = if (vertexProperties["blue"] != null && buffer.size >= 1) (buffer.readByte().toInt() and 0xFF) / 255f else 1f
            val a = if (vertexProperties["alpha"] != null && buffer.size >= 1) (buffer.readByte().toInt() and 0xFF) / 255f else 1f

            vertices[vertexIdx] = PointCloudVertex(x, y, z, r, g, b, a)
            vertexIdx++
        }

        // Parse faces
        val faces = Array(faceCount) { PLYFace(0, 0, 0) }
        var faceIdx = 0

        // Each face is read as a one-byte unsigned vertex count followed by that many 4-byte int
        // indices, whatever list types the header declares.
        repeat(faceCount) {
            if (buffer.size < 1) return@repeat

            val vertCount = buffer.readByte().toInt() and 0xFF

            // A triangle with fewer than 12 bytes left falls to the else branch, which consumes
            // only the whole ints that remain.
            if (vertCount == 3 && buffer.size >= 12) { // Triangle face
                val v1 = readIntEndian(buffer, isBigEndian) + 1 // Convert 0-based to 1-based
                val v2 = readIntEndian(buffer, isBigEndian) + 1 // Convert 0-based to 1-based
                val v3 = readIntEndian(buffer, isBigEndian) + 1 // Convert 0-based to 1-based

                faces[faceIdx] = PLYFace(v1, v2, v3)
                faceIdx++
            } else {
                // Skip non-triangular faces
                repeat(vertCount) {
                    if (buffer.size >= 4) readIntEndian(buffer, isBigEndian) // Skip vertex indices
                }
            }
        }

        Log.d(TAG, "Parsed $vertexIdx vertices and $faceIdx faces from binary PLY")
        return PLYData(vertices.asList(), faces.take(faceIdx))
    }

    /**
     * Builds an int from four unsigned bytes. For example, bytes 01 00 00 00 give 1 as
     * little-endian and 16777216 as big-endian.
     */
    private fun readIntEndian(buffer: Buffer, isBigEndian: Boolean): Int {
        return if (isBigEndian) {
            ((buffer.readByte().toInt() and 0xFF) shl 24) or
                    ((buffer.readByte().toInt() and 0xFF) shl 16) or
                    ((buffer.readByte().toInt() and 0xFF) shl 8) or
                    (buffer.readByte().toInt() and 0xFF)
        } else {
            (buffer.readByte().toInt() and 0xFF) or
                    ((buffer.readByte().toInt() and 0xFF) shl 8) or
                    ((buffer.readByte().toInt() and 0xFF) shl 16) or
                    ((buffer.readByte().toInt() and 0xFF) shl 24)
        }
    }

    /**
     * Same assembly as readIntEndian, but over eight bytes into a Long.
     */
    private fun readLongEndian(buffer: Buffer, isBigEndian: Boolean): Long {
        return if (isBigEndian) {
            ((buffer.readByte().toLong() and 0xFF) shl 56) or
                    ((buffer.readByte().toLong() and 0xFF) shl 48) or
                    ((buffer.readByte().toLong() and 0xFF) shl 40) or
                    ((buffer.readByte().toLong() and 0xFF) shl 32) or
                    ((buffer.readByte().toLong() and 0xFF) shl 24) or
                    ((buffer.readByte().toLong() and 0xFF) shl 16) or
                    ((buffer.readByte().toLong() and 0xFF) shl 8) or
                    (buffer.readByte().toLong() and 0xFF)
        } else {
            (buffer.readByte().toLong() and 0xFF) or
                    ((buffer.readByte().toLong() and 0xFF) shl 8) or
                    ((buffer.readByte().toLong() and 0xFF) shl 16) or
                    ((buffer.readByte().toLong() and 0xFF) shl 24) or
                    ((buffer.readByte().toLong() and 0xFF) shl 32) or
                    ((buffer.readByte().toLong() and 0xFF) shl 40) or
                    ((buffer.readByte().toLong() and 0xFF) shl 48) or
                    ((buffer.readByte().toLong() and 0xFF) shl 56)
        }
    }

    /**
     * Reinterprets the raw bits as a float, e.g. 0x3F800000 gives 1.0f.
     */
    private fun readFloatEndian(buffer: Buffer, isBigEndian: Boolean): Float {
        return Float.fromBits(readIntEndian(buffer, isBigEndian))
    }

    private fun readDoubleEndian(buffer: Buffer, isBigEndian: Boolean): Double {
        return Double.fromBits(readLongEndian(buffer, isBigEndian))
    }

    fun export(
        points: List<PointCloudVertex>,
        metadata: PLYMetadata,
        filePath: Path
    ): Path {
        // The suffix check is case-sensitive. It throws kotlin.Error, which a catch (e: Exception)
        // block does not catch.
        if (filePath.toString().endsWith(".ply") == false) {
            throw Error("The path for the PLY file to export must end with '.ply': $filePath")
        }

        filePath.parent?.let {
            fileSystem.createDirectories(it)
        }

        // Declares only the vertex element, with float x, y, z and uchar RGBA matching what
        // parseAsciiPLY reads. Null weight and volume are written as -1, and a null freight class
        // or location as "None". Of these comments, only dimensions is read back by
        // parseHeaderFromBytes.
        val header = buildString {
            appendLine("ply")
            appendLine("format ascii 1.0")
            appendLine("element vertex ${points.size}")
            appendLine("property float x")
            appendLine("property float y")
            appendLine("property float z")
            appendLine("property uchar red")
            appendLine("property uchar green")
            appendLine("property uchar blue")
            appendLine("property uchar alpha")
            appendLine("comment weight ${metadata.weight ?: -1f}")
            appendLine("comment palletCount ${metadata.palletCount}")
            appendLine("comment dimensions ${metadata.dimensions ?: Point3.zero}")
            appendLine("comment volume ${metadata.volume ?: -1f}")
            appendLine("comment estFreightClass ${metadata.estFreightClass ?: "None"}")
            appendLine("comment location ${metadata.location?.let { "${it.latitude},${it.longitude}" } ?: "None"}")
            appendLine("comment barcodes [${metadata.barcodes.joinToString(",")}]")
            // The frame debug lines are written only when frameDebugValues is non-null.
            metadata.frameDebugValues?.let {
                appendLine("comment frame-cameraPosition ${it.cameraPosition.x},${it.cameraPosition.y},${it.cameraPosition.z}")
                appendLine("comment frame-orientationDegrees ${it.orientationDegrees}")
                appendLine("comment frame-cameraSpaceToFrameSpace ${it.cameraSpaceToFrameSpace}")
                appendLine("comment frame-frameSpaceToWorldSpace ${it.frameSpaceToWorldSpace}")
                appendLine("comment frame-cameraSpaceToWorldSpace ${it.cameraSpaceToWorldSpace}")
                // Planes are mapped to PlanePointCloudFrameJson before encoding, unlike
                // exportBinary, which encodes Plane directly.
                appendLine("comment frame-planes ${json.encodeToString(ListSerializer(PlanePointCloudFrameJson.serializer()), it.planes.map { plane -> plane.toPointCloudFrameJson() })}")
                appendLine("comment frame-timestamp ${it.timestamp}")
                appendLine("comment frame-lightEstimatePixelIntensity ${it.lightEstimatePixelIntensity}")
                appendLine("comment frame-lightEstimateColorCorrection ${it.lightEstimateColorCorrection.joinToString(",")}")
            }
            appendLine("end_header")
        }

        // The sink creates or overwrites the file, and use flushes and closes it even if writing
        // throws.
        fileSystem.sink(filePath).buffer().use { sink ->
            sink.writeUtf8(header)

            // Builder and scratch buffer are reused for every vertex line
            val sb = StringBuilder(70)
            val charBuffer = CharArray(20)
            for (p in points) {
                sb.clear()
                // Scaling truncates and then clamps, e.g. 0.5 gives 127 and 1.2 gives 306, which
                // becomes 255.
                val r = (p.r * 255).toInt().coerceIn(0, 255)
                val g = (p.g * 255).toInt().coerceIn(0, 255)
                val b = (p.b * 255).toInt().coerceIn(0, 255)
                val a = (p.a * 255).toInt().coerceIn(0, 255)

                appendFloat(sb, p.x, charBuffer)
                sb.append(' ')
                appendFloat(sb, p.y, charBuffer)
                sb.append(' ')
                appendFloat(sb, p.z, charBuffer)
                sb.append(' ')
                appendInt(sb, r, charBuffer)
                sb.append(' ')
                appendInt(sb, g, charBuffer)
                sb.append(' ')
                appendInt(sb, b, charBuffer)
                sb.append(' ')
                appendInt(sb, a, charBuffer)

                // Writes one "x y z r g b a" line per point, in the order parseAsciiPLY expects.
                sink.writeUtf8(sb.toString())
                sink.writeUtf8("\n")
            }
        }

        Log.d(TAG, "export ply at: $filePath")
        return filePath
    }

    
    /**
     * Writes the same kind of header with a binary_little_endian format, then 16 bytes per point.
     * Because x, y and z are declared as "float", parseBinaryPLY reads them back as 4-byte floats.
     */
    fun exportBinary(
        points: List<PointCloudVertex>,
        metadata: PLYMetadata,
        filePath: Path
    ): Path {
        if (!filePath.toString().endsWith(".ply")) {
            throw Error("The path for the PLY file to export must end with '.ply': $filePath")
        }

        filePath.parent?.let {
            fileSystem.createDirectories(it)
        }

        val header = buildString {
            appendLine("ply")
            appendLine("format binary_little_endian 1.0")
            appendLine("element vertex ${points.size}")
            appendLine("property float x")
            appendLine("property float y")
            appendLine("property float z")
            appendLine("property uchar red")
            appendLine("property uchar green")
            appendLine("property uchar blue")
            appendLine("property uchar alpha")
            appendLine("comment weight ${metadata.weight ?: -1f}")
            appendLine("comment palletCount ${metadata.palletCount}")
            appendLine("comment dimensions ${metadata.dimensions ?: Point3.zero}")
            appendLine("comment volume ${metadata.volume ?: -1f}")
            appendLine("comment estFreightClass ${metadata.estFreightClass ?: "None"}")
            appendLine("comment location ${metadata.location?.let { "${it.latitude},${it.longitude}" } ?: "None"}")
            appendLine("comment barcodes [${metadata.barcodes.joinToString(",")}]")
            metadata.frameDebugValues?.let {
                appendLine("comment frame-cameraPosition ${it.cameraPosition.x},${it.cameraPosition.y},${it.cameraPosition.z}")
                appendLine("comment frame-orientationDegrees ${it.orientationDegrees}")
                appendLine("comment frame-cameraSpaceToFrameSpace ${it.cameraSpaceToFrameSpace}")
                appendLine("comment frame-frameSpaceToWorldSpace ${it.frameSpaceToWorldSpace}")
                appendLine("comment frame-cameraSpaceToWorldSpace ${it.cameraSpaceToWorldSpace}")
                // Encodes Plane directly, and unlike export writes no light-estimate comments.
                appendLine("comment frame-planes ${json.encodeToString(ListSerializer(Plane.serializer()), it.planes)}")
                appendLine("comment frame-timestamp ${it.timestamp}")
            }
            appendLine("end_header")
        }

        fileSystem.sink(filePath).buffer().use { sink ->
            // Write ASCII header
            sink.writeUtf8(header)
            
            // Write binary data
            for (p in points) {
                // Write x, y, z as float32 (4 bytes each)
                sink.writeIntLe(java.lang.Float.floatToIntBits(p.x))
                sink.writeIntLe(java.lang.Float.floatToIntBits(p.y))
                sink.writeIntLe(java.lang.Float.floatToIntBits(p.z))

                val r = (p.r * 255).toInt().coerceIn(0, 255)
                val g = (p.g * 255).toInt().coerceIn(0, 255)
                val b = (p.b * 255).toInt().coerceIn(0, 255)
                val a = (p.a * 255).toInt().coerceIn(0, 255)
                
                // Write RGBA as uint8 (1 byte each)
                sink.writeByte(r)
                sink.writeByte(g)
                sink.writeByte(b)
                sink.writeByte(a)
            }
        }
        
        Log.d(TAG, "export binary ply at: $filePath")
        return filePath
    }
    
}
