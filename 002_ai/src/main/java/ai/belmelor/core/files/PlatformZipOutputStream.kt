/*
 * Wraps ZipOutputStream for okio callers. Each entry needs putNextEntry, then write, then
 * closeEntry, and close comes last.
 */
package ai.belmelor.core.files

import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okio.Path
import okio.Source
import okio.buffer
import okio.sink

class PlatformZipOutputStream(zipPath: Path) : AutoCloseable {

    private val delegate = ZipOutputStream(FileOutputStream(zipPath.toFile()))

    fun putNextEntry(name: String) {
        delegate.putNextEntry(ZipEntry(name))
    }

    fun write(source: Source) {
        // The buffer is flushed but not closed, since closing the okio sink would close the zip
        // stream. The caller still owns source.
        val sink = delegate.sink().buffer()
        sink.writeAll(source)
        sink.flush()
    }

    fun closeEntry() {
        delegate.closeEntry()
    }

    override fun close() {
        delegate.close()
    }
}
