// Stand-in for the SDK's backend API, which cannot be had here: JSON, multipart, zip and PLY helpers of the test server.
package ai.belmelor.backend

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

typealias Obj = MutableMap<String, JsonElement>

class HttpError(val code: Int, val body: JsonElement) : Exception(body.toString())

/** FastAPI-style error body; "status" repeats the code because the SDK only sees the body text. */
fun fail(code: Int, detail: Any?): Nothing = throw HttpError(code, obj("detail" to detail, "status" to code))

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { (k, v) -> k to el(v) })
fun Map<String, JsonElement>.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
fun Map<String, JsonElement>.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
fun JsonElement?.isNull() = this == null || this is JsonNull

/** Deep merge of JSON objects: b's keys win, nested objects merge. */
fun merge(a: JsonElement?, b: JsonObject): JsonObject {
    val base = a as? JsonObject ?: JsonObject(emptyMap())
    return JsonObject(base + b.mapValues { (k, v) -> if (v is JsonObject && base[k] is JsonObject) merge(base[k], v) else v })
}

fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
fun inst(s: String): Instant = runCatching { Instant.parse(s) }.recoverCatching { OffsetDateTime.parse(s).toInstant() }
    .getOrElse { fail(422, "invalid timestamp: $s") }

class Part(val name: String?, val filename: String?, val data: ByteArray)

fun multipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        ?: fail(400, "expected multipart/form-data")
    return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { raw ->
        val seg = raw.removePrefix("\r\n")
        val i = seg.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val head = seg.substring(0, i)
        Part(
            Regex("(?<![A-Za-z])name=\"?([^\";,\r\n]+)").find(head)?.groupValues?.get(1),
            Regex("filename=\"?([^\";\r\n]*)").find(head)?.groupValues?.get(1),
            seg.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1),
        )
    }
}

/** Reads vertex x,y,z from an ascii or binary PLY whose first element is "vertex"; null if it cannot. */
fun plyPoints(b: ByteArray): FloatArray? {
    val text = String(b, Charsets.ISO_8859_1)
    if (!text.startsWith("ply")) return null
    val end = text.indexOf("end_header").takeIf { it >= 0 } ?: return null
    val dataStart = text.indexOf('\n', end) + 1
    var format = ""
    var count = -1
    var inVertex = false
    val props = mutableListOf<Pair<String, String>>()
    for (t in text.substring(0, end).lines().map { it.trim().split(Regex("\\s+")) }) when (t[0]) {
        "format" -> format = t.getOrElse(1) { "" }
        "element" -> {
            inVertex = t.getOrNull(1) == "vertex"
            if (inVertex) count = t.getOrNull(2)?.toIntOrNull() ?: return null else if (count < 0) return null
        }
        "property" -> if (inVertex) { if (t.getOrNull(1) == "list") return null; props += t[1] to t[2] }
    }
    val idx = listOf("x", "y", "z").map { n -> props.indexOfFirst { it.second == n }.takeIf { it >= 0 } ?: return null }
    if (count < 0) return null
    val out = FloatArray(count * 3)
    return runCatching {
        if (format == "ascii") {
            val rows = text.substring(dataStart).lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.take(count).toList()
            if (rows.size < count) return null
            rows.forEachIndexed { r, line ->
                val tok = line.split(Regex("\\s+"))
                for (a in 0..2) out[r * 3 + a] = tok[idx[a]].toFloat()
            }
        } else {
            val buf = ByteBuffer.wrap(b, dataStart, b.size - dataStart)
                .order(if (format.contains("big")) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
            val v = DoubleArray(props.size)
            for (r in 0 until count) {
                props.forEachIndexed { i, (type, _) -> v[i] = buf.read(type) }
                for (a in 0..2) out[r * 3 + a] = v[idx[a]].toFloat()
            }
        }
        out
    }.getOrNull()
}

private fun ByteBuffer.read(type: String): Double = when (type) {
    "char", "int8" -> get().toDouble()
    "uchar", "uint8" -> (get().toInt() and 0xFF).toDouble()
    "short", "int16" -> short.toDouble()
    "ushort", "uint16" -> (short.toInt() and 0xFFFF).toDouble()
    "int", "int32" -> int.toDouble()
    "uint", "uint32" -> (int.toLong() and 0xFFFFFFFFL).toDouble()
    "float", "float32" -> float.toDouble()
    "double", "float64" -> double
    else -> error("unsupported PLY type $type")
}

fun writePly(points: FloatArray): ByteArray {
    val n = points.size / 3
    val head = "ply\nformat binary_little_endian 1.0\nelement vertex $n\nproperty float x\nproperty float y\nproperty float z\nend_header\n"
    val buf = ByteBuffer.allocate(n * 12).order(ByteOrder.LITTLE_ENDIAN)
    points.forEach { buf.putFloat(it) }
    return ByteArrayOutputStream().apply { write(head.toByteArray(Charsets.US_ASCII)); write(buf.array()) }.toByteArray()
}

/** Zip entry names and bytes. */
fun unzip(data: ByteArray): Map<String, ByteArray> = runCatching {
    val out = linkedMapOf<String, ByteArray>()
    ZipInputStream(ByteArrayInputStream(data)).use { z ->
        generateSequence { z.nextEntry }.filter { !it.isDirectory }.forEach { out[it.name] = z.readBytes() }
    }
    out
}.getOrElse { fail(422, "not a zip archive") }

/** Draco point cloud to PLY through the draco_decoder tool (Debian package "draco"); null when the tool is missing or fails. */
fun dracoToPly(drc: ByteArray): ByteArray? = runCatching {
    val dir = Files.createTempDirectory("drc")
    try {
        val inp = dir.resolve("in.drc").also { Files.write(it, drc) }
        val out = dir.resolve("out.ply")
        val p = ProcessBuilder("draco_decoder", "-i", inp.toString(), "-o", out.toString()).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        if (p.waitFor() == 0 && Files.exists(out)) Files.readAllBytes(out) else null
    } finally { dir.toFile().deleteRecursively() }
}.getOrNull()
