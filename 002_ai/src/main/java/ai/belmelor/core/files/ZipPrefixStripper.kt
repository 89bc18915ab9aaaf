package ai.belmelor.core.files

import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

// ── Shared ZIP prefix-stripping helper ───────────────────────────────────────
//
// This helper rewrites a source ZIP to drop a fixed prefix (e.g. `./`) from
// every entry's recorded path, in both the local file header and the
// central directory.
//
// The rewritten archive is best-effort: we preserve the original
// compressed/uncompressed sizes and CRC (no re-deflate cost), force the
// streaming "data descriptor" GP flag off (we know sizes up-front from
// the central directory), and write a fresh End-of-Central-Directory
// record. ZIP64 archives are NOT supported (`UnsupportedOperationException`
// is thrown if the EOCD marks them).

/**
 * Rewrite [sourceZip] into [destinationZip] so every entry's recorded
 * filename has [prefixToStrip] removed. See the file-level block comment
 * above for ZIP-format limits (no zip64).
 */
internal fun stripPathPrefixFromZip(
    fileSystem: FileSystem,
    sourceZip: Path,
    destinationZip: Path,
    prefixToStrip: String,
) {
    val LOCAL_FILE_HEADER_SIG: Int = 0x04034b50
    val CENTRAL_DIR_HEADER_SIG: Int = 0x02014b50
    val END_OF_CENTRAL_DIR_SIG: Int = 0x06054b50
    val ZIP64_EOCD_LOCATOR_SIG: Int = 0x07064b50
    val DATA_DESCRIPTOR_SIG: Int = 0x08074b50
    val GP_FLAG_DATA_DESCRIPTOR_BIT: Int = 0x0008

    // Holds only the central directory fields that are written back. Per-entry extra fields and
    // comments are not kept.
    data class SourceCentralDirEntry(
        val name: String,
        val versionMadeBy: Int,
        val crc32: Long,
        val compressedSize: Long,
        val uncompressedSize: Long,
        val internalAttributes: Int,
        val externalAttributes: Long,
        val compressionMethod: Int,
        val modTime: Int,
        val modDate: Int,
        val versionNeeded: Int,
    )

    // First pass: walk the central directory to capture each entry's
    // attributes (we'll need to write them back into the rewritten CD).
    val cdEntries = fileSystem.openReadOnly(sourceZip).use { handle ->
        // Locate EOCD by scanning from the tail (22-byte record plus a
        // comment of at most 64KB). We need to find both the EOCD
        // signature AND its position in the file.
        val fileSize = handle.size()
        /**
         * The tail holds the 22-byte fixed EOCD record plus at most 65535 comment bytes, so at
         * most 65557 bytes are read. A file shorter than that is read whole.
         */
        val tailSize = minOf(fileSize, 22L + 0xFFFF)
        val tailStart = fileSize - tailSize
        val tail = Buffer()
        handle.read(tailStart, tail, tailSize)
        val tailBytes = tail.readByteArray()
        var eocdPosInTail = -1
        /**
         * The scan starts at size - 4 so that i + 3 stays in bounds. It runs backwards, so the
         * match nearest the end of the file is taken as the EOCD.
         */
        for (i in tailBytes.size - 4 downTo 0) {
            if (tailBytes[i].toInt() == 0x50 && tailBytes[i + 1].toInt() == 0x4B &&
                tailBytes[i + 2].toInt() == 0x05 && tailBytes[i + 3].toInt() == 0x06
            ) {
                eocdPosInTail = i
                break
            }
        }
        if (eocdPosInTail < 0) {
            throw IllegalStateException("Malformed source ZIP: EOCD record not found")
        }
        val eocdAbsOffset = tailStart + eocdPosInTail
        val eocd = Buffer().also { it.write(tailBytes, eocdPosInTail, tailBytes.size - eocdPosInTail) }
        val eocdSig = eocd.readIntLe()
        if (eocdSig != END_OF_CENTRAL_DIR_SIG) {
            throw IllegalStateException("Invalid EOCD signature")
        }
        eocd.readShortLe() // disk number
        eocd.readShortLe() // disk where CD starts
        eocd.readShortLe() // entries on this disk
        /**
         * ZIP count and size fields are unsigned. Masking stops values at or above 0x8000 or
         * 0x80000000 from turning negative.
         */
        val totalEntries = (eocd.readShortLe().toInt()) and 0xFFFF
        val cdSize = (eocd.readIntLe().toLong()) and 0xFFFFFFFFL
        val cdOffset = (eocd.readIntLe().toLong()) and 0xFFFFFFFFL

        // ZIP64 detection: EOCD locator immediately precedes EOCD; signature "PK\u0006\u0007".
        val zip64LocatorOffset = eocdAbsOffset - 20L
        /**
         * Here && binds tighter than ||. ZIP64 is assumed when the 20-byte locator signature sits
         * right before the EOCD, or when any count or offset field holds its all-ones marker
         * value.
         */
        val isZip64 = zip64LocatorOffset >= 0L && run {
            val locator = Buffer()
            handle.read(zip64LocatorOffset, locator, 4L)
            locator.readIntLe() == ZIP64_EOCD_LOCATOR_SIG
        } || totalEntries == 0xFFFF || cdSize == 0xFFFFFFFFL || cdOffset == 0xFFFFFFFFL
        if (isZip64) {
            throw UnsupportedOperationException(
                "ZIP64 archives are not supported by stripPathPrefixFromZip " +
                    "(TODO: add zip64 support if scan data ever exceeds 65535 entries or 4GB).",
            )
        }

        // Read the entire central directory into memory.
        val cdBuf = Buffer()
        /**
         * The whole central directory, cdSize bytes starting at cdOffset, is buffered so that
         * entries can be parsed in order.
         */
        handle.read(cdOffset, cdBuf, cdSize)
        val out = ArrayList<SourceCentralDirEntry>(totalEntries)
        for (entryIdx in 0 until totalEntries) {
            val sig = cdBuf.readIntLe()
            if (sig != CENTRAL_DIR_HEADER_SIG) {
                throw IllegalStateException("Malformed central directory: missing signature at entry $entryIdx")
            }
            val versionMadeBy = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val versionNeeded = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val gpFlag = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val method = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val modTime = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val modDate = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val crc32 = (cdBuf.readIntLe().toLong()) and 0xFFFFFFFFL
            val compSize = (cdBuf.readIntLe().toLong()) and 0xFFFFFFFFL
            val uncompSize = (cdBuf.readIntLe().toLong()) and 0xFFFFFFFFL
            val nameLen = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val extraLen = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val commentLen = (cdBuf.readShortLe().toInt()) and 0xFFFF
            cdBuf.readShortLe() // disk number start
            val internalAttrs = (cdBuf.readShortLe().toInt()) and 0xFFFF
            val externalAttrs = (cdBuf.readIntLe().toLong()) and 0xFFFFFFFFL
            // The source offset is not kept. New offsets are recomputed while writing, because
            // shorter names shift every later entry.
            cdBuf.readIntLe() // local header offset (we rewrite all)
            val nameBytes = cdBuf.readByteArray(nameLen.toLong())
            val name = nameBytes.decodeToString()
            cdBuf.skip(extraLen.toLong())
            cdBuf.skip(commentLen.toLong())
            out.add(
                SourceCentralDirEntry(
                    name = name,
                    versionMadeBy = versionMadeBy,
                    crc32 = crc32,
                    compressedSize = compSize,
                    uncompressedSize = uncompSize,
                    internalAttributes = internalAttrs,
                    externalAttributes = externalAttrs,
                    compressionMethod = method,
                    modTime = modTime,
                    modDate = modDate,
                    versionNeeded = versionNeeded,
                ),
            )
        }
        out
    }

    // Second pass: copy local file entries from source into the
    // destination, rewriting the local-header filename. We stream the
    // compressed bytes (no re-deflate).
    fileSystem.source(sourceZip).buffer().use { src ->
        fileSystem.sink(destinationZip).buffer().use { dst ->
            var outputOffset = 0L
            // Track per-entry new offsets so the rewritten central
            // directory can record them.
            data class RewrittenEntry(
                val newName: String,
                val generalPurposeFlag: Int,
                val compressionMethod: Int,
                val modTime: Int,
                val modDate: Int,
                val crc32: Long,
                val compressedSize: Long,
                val uncompressedSize: Long,
                val versionMadeBy: Int,
                val versionNeeded: Int,
                val internalAttributes: Int,
                val externalAttributes: Long,
                val localHeaderOffset: Long,
            )

            // This list stays in central directory order, so the rewritten directory lists entries
            // in source order.
            val rewritten = ArrayList<RewrittenEntry>(cdEntries.size)

            // Local entries are expected to run back to back from offset 0, in the same order as
            // the central directory. Any leading bytes or reordering fail the signature check or
            // the name check below.
            for (entryIdx in cdEntries.indices) {
                // Local file header (LFH) — copy it, replacing the GP flag,
                // CRC/sizes and the filename length and filename bytes.
                val sig = src.readIntLe()
                if (sig != LOCAL_FILE_HEADER_SIG) {
                    throw IllegalStateException(
                        "Malformed source ZIP: missing local file header signature at entry $entryIdx",
                    )
                }
                val versionNeeded = src.readShortLe()
                val gpFlag = (src.readShortLe().toInt()) and 0xFFFF
                val method = src.readShortLe()
                val modTime = src.readShortLe()
                val modDate = src.readShortLe()
                src.readIntLe() // crc (we'll write the cached CD value)
                src.readIntLe() // compressed size (cached)
                src.readIntLe() // uncompressed size (cached)
                val fnLen = (src.readShortLe().toInt()) and 0xFFFF
                val extraLen = (src.readShortLe().toInt()) and 0xFFFF
                val originalName = src.readByteArray(fnLen.toLong()).decodeToString()
                val extra = src.readByteArray(extraLen.toLong())

                val cd = cdEntries[entryIdx]
                // Sanity: the local header must describe the same entry
                // as the central directory record at this index.
                if (cd.name != originalName) {
                    // A mismatch means the two passes describe different entries. Writing on would
                    // pair one entry's CRC and sizes with another entry's data.
                    throw IllegalStateException(
                        "Central directory / local header order mismatch at entry $entryIdx " +
                            "(local='$originalName', central-dir='${cd.name}')",
                    )
                }
                /**
                 * The prefix is removed only from names that start with it, so other names pass
                 * through unchanged. A name equal to the prefix becomes empty. For example, with
                 * prefix "./", "./a.txt" becomes "a.txt" and "./" becomes "".
                 */
                val strippedName = if (originalName.startsWith(prefixToStrip)) {
                    originalName.substring(prefixToStrip.length)
                } else {
                    originalName
                }
                val strippedNameBytes = strippedName.encodeToByteArray()
                val localHeaderOffsetNew = outputOffset

                // Force the data-descriptor flag off on output: we know
                // the final sizes from the central directory already.
                val gpFlagOutput = gpFlag and GP_FLAG_DATA_DESCRIPTOR_BIT.inv()

                dst.writeIntLe(LOCAL_FILE_HEADER_SIG)
                dst.writeShortLe(versionNeeded.toInt())
                dst.writeShortLe(gpFlagOutput)
                dst.writeShortLe(method.toInt())
                dst.writeShortLe(modTime.toInt())
                dst.writeShortLe(modDate.toInt())
                /**
                 * The CRC and sizes come from the central directory. A local header written with a
                 * data descriptor may hold zeros in these fields.
                 */
                dst.writeIntLe(cd.crc32.toInt())
                dst.writeIntLe(cd.compressedSize.toInt())
                dst.writeIntLe(cd.uncompressedSize.toInt())
                dst.writeShortLe(strippedNameBytes.size)
                dst.writeShortLe(extraLen)
                dst.write(strippedNameBytes)
                dst.write(extra)
                /**
                 * 30 is the fixed local header size. For example, "a.txt" (5 bytes) with no extra
                 * field advances the offset by 35.
                 */
                outputOffset += 30L + strippedNameBytes.size + extraLen

                // Copy compressed data verbatim (we set sizes inline,
                // not via data-descriptor).
                dst.write(src, cd.compressedSize)
                outputOffset += cd.compressedSize

                // If the source had a data descriptor (bit 3 set), the
                // descriptor follows the compressed bytes — skip it
                // (we drop it from the output since the inline sizes
                // are authoritative).
                if ((gpFlag and GP_FLAG_DATA_DESCRIPTOR_BIT) != 0) {
                    // Skip the optional DATA_DESCRIPTOR_SIG and the crc + sizes
                    // (16 bytes with the signature, 12 bytes without).
                    val peekSource = src.peek()
                    val sigBuf = ByteArray(4)
                    peekSource.readFully(sigBuf)
                    val sigInt = (
                        (sigBuf[0].toInt() and 0xFF) or
                            ((sigBuf[1].toInt() and 0xFF) shl 8) or
                            ((sigBuf[2].toInt() and 0xFF) shl 16) or
                            ((sigBuf[3].toInt() and 0xFF) shl 24)
                        )
                    // The value is assembled little-endian, the same way readIntLe would read it,
                    // so it can be compared with the constant.
                    val hasSig = sigInt == DATA_DESCRIPTOR_SIG
                    val descriptorLen = if (hasSig) 16L else 12L
                    src.skip(descriptorLen)
                }

                rewritten.add(
                    RewrittenEntry(
                        newName = strippedName,
                        generalPurposeFlag = gpFlagOutput,
                        compressionMethod = cd.compressionMethod,
                        modTime = cd.modTime,
                        modDate = cd.modDate,
                        crc32 = cd.crc32,
                        compressedSize = cd.compressedSize,
                        uncompressedSize = cd.uncompressedSize,
                        versionMadeBy = cd.versionMadeBy,
                        versionNeeded = cd.versionNeeded,
                        internalAttributes = cd.internalAttributes,
                        externalAttributes = cd.externalAttributes,
                        localHeaderOffset = localHeaderOffsetNew,
                    ),
                )
            }

            // Write the rewritten central directory.
            val cdStart = outputOffset
            for (entry in rewritten) {
                val nameBytes = entry.newName.encodeToByteArray()
                dst.writeIntLe(CENTRAL_DIR_HEADER_SIG)
                dst.writeShortLe(entry.versionMadeBy)
                dst.writeShortLe(entry.versionNeeded)
                dst.writeShortLe(entry.generalPurposeFlag)
                dst.writeShortLe(entry.compressionMethod)
                dst.writeShortLe(entry.modTime)
                dst.writeShortLe(entry.modDate)
                dst.writeIntLe(entry.crc32.toInt())
                dst.writeIntLe(entry.compressedSize.toInt())
                dst.writeIntLe(entry.uncompressedSize.toInt())
                dst.writeShortLe(nameBytes.size)
                // The extra field and comment are not carried into the central directory, but the
                // local header keeps its extra bytes.
                dst.writeShortLe(0) // extra length
                dst.writeShortLe(0) // comment length
                dst.writeShortLe(0) // disk number start
                dst.writeShortLe(entry.internalAttributes)
                dst.writeIntLe(entry.externalAttributes.toInt())
                dst.writeIntLe(entry.localHeaderOffset.toInt())
                dst.write(nameBytes)
                // 46 is the fixed central directory header size, to which the name length is
                // added.
                outputOffset += 46L + nameBytes.size
            }
            // This is the byte length of everything written since cdStart, which is exactly the
            // new central directory.
            val cdSizeNew = outputOffset - cdStart
            // These are the non-ZIP64 field widths: a 16-bit entry count and 32-bit size and
            // offset fields.
            if (rewritten.size > 0xFFFF || cdStart > 0xFFFFFFFFL || cdSizeNew > 0xFFFFFFFFL) {
                throw IllegalStateException("Rewritten ZIP unexpectedly exceeds non-zip64 limits")
            }

            // EOCD.
            dst.writeIntLe(END_OF_CENTRAL_DIR_SIG)
            dst.writeShortLe(0) // disk number
            dst.writeShortLe(0) // disk with CD
            // The archive is single-disk, so the per-disk and total entry counts are equal.
            dst.writeShortLe(rewritten.size)
            dst.writeShortLe(rewritten.size)
            dst.writeIntLe(cdSizeNew.toInt())
            dst.writeIntLe(cdStart.toInt())
            dst.writeShortLe(0) // comment length
        }
    }
}
