/*
 * Defines an image that has a creation time and can load its bytes.
 */
package ai.belmelor.core.scanning

import kotlin.time.Instant

interface Image {
    val createdAt: Instant

    /**
     * Callers must be ready for any Exception while loading.
     */
    @Throws(Exception::class)
    fun loadBytes(): ByteArray
}
