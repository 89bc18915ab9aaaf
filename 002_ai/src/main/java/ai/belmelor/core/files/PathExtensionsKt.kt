/*
 * Adds okio Path helpers that read the system file system. A missing path gives false or a
 * fallback value rather than an error.
 */
@file:JvmName("PathExtensionsKt")

package ai.belmelor.core.files

import kotlin.time.Clock
import kotlin.time.Instant
import okio.FileSystem
import okio.Path

/**
 * "a.tar.gz" gives "gz", and a name with no dot gives "".
 */
val Path.extension: String
    get() = name.substringAfterLast('.', "")

fun Path.isDirectory(): Boolean {
    val metadata = FileSystem.SYSTEM.metadataOrNull(this)
    return metadata?.isDirectory == true
}

fun Path.isFile(): Boolean {
    val metadata = FileSystem.SYSTEM.metadataOrNull(this)
    return metadata?.isRegularFile == true
}

val Path.lastModified: Instant
    get() {
        // With no metadata or no timestamp the current time is returned, so a missing file looks
        // just modified.
        val metadata = FileSystem.SYSTEM.metadataOrNull(this)
        val millis = metadata?.lastModifiedAtMillis
        return if (millis != null) {
            Instant.fromEpochMilliseconds(millis)
        } else {
            Clock.System.now()
        }
    }
