package ai.belmelor.core.scanning.validation

/**
 * Scan quality levels based on maximum visible voxel distance.
 *
 */
enum class ScanQuality {
    /** Poor scan quality - max distance > 3.0f meters. */
    LOW,

    /** Medium scan quality - max distance <= 3.0f && > 1.5f meters. */
    MEDIUM,

    /** High scan quality - max distance <= 1.5f meters. */
    HIGH;

    companion object {
        /**
         * Determine scanning quality for a snapshot based on maximum distance.
         *
         * @param dimension Maximum distance to visible voxels in meters
         * @return ScanQuality level based on thresholds
         */
        fun fromMaxDimension(dimension: Float): ScanQuality {
            // Branches are checked in order with inclusive bounds, so 1.5 is HIGH and 3.0 is
            // MEDIUM. NaN fails both comparisons and lands in LOW.
            return when {
                dimension <= 1.5f -> HIGH
                dimension <= 3.0f -> MEDIUM
                else -> LOW
            }
        }
    }
}
