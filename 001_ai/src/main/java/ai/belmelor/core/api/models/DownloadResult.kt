package ai.belmelor.core.api.models

/**
 * Result of a download operation with optional progress tracking.
 */
sealed interface DownloadResult {
    /**
     * Download is in progress with progress information.
     *
     * @property bytesRead Number of bytes downloaded so far
     * @property contentLength Total file size in bytes, null if unknown
     */
    data class Progress(
        val bytesRead: Long,
        val contentLength: Long?
    ) : DownloadResult {
        /**
         * Fraction of the download completed, null if the total size is unknown or not positive.
         */
        val percentage: Float?
            get() = contentLength?.takeIf { it > 0L }?.let { bytesRead.toFloat() / it }
    }

    /**
     * Download completed successfully.
     *
     * @property bytes The downloaded file content
     */
    data class Complete(val bytes: ByteArray) : DownloadResult {
        /**
         * A data class compares ByteArray by reference, so equality is overridden to compare the
         * downloaded content.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Complete) return false
            return bytes.contentEquals(other.bytes)
        }

        /**
         * Hashes the content so that equal Complete results always share a hash code.
         */
        override fun hashCode(): Int = bytes.contentHashCode()
    }
}
