package ai.belmelor.core.organization.models

/**
 * Represents the user's current scan limits from the organization.
 *
 * @property tier The current tier
 * @property objectScanCount Number of object scans used
 * @property documentScanCount Number of document scans used
 * @property scanLimit Maximum scans allowed
 * @property canCreateObject Whether user can create more object scans
 * @property canCreateDocument Whether user can create more document scans
 */
data class OrganizationScanLimits(
    val tier: String,
    val objectScanCount: Int,
    val documentScanCount: Int,
    val scanLimit: Int,
    val canCreateObject: Boolean,
    val canCreateDocument: Boolean
)
