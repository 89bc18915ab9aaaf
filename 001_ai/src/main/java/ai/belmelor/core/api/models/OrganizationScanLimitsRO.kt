/*
 * Carries an organization's scan tier, counts, limit and creation flags as serializable data, and
 * converts them to OrganizationScanLimits.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.organization.models.OrganizationScanLimits

import kotlinx.serialization.Serializable

/**
 * Serialized field names are the same as these snake_case property names.
 */
@Serializable
data class OrganizationScanLimitsRO(
    val tier: String,
    val object_scan_count: Int?,
    val doc_scan_count: Int?,
    val scan_limit: Int?,
    val can_create_object: Boolean,
    val can_create_doc: Boolean
) {
    // Missing counts default to 0; a missing limit means unlimited.
    fun toOrganizationScanLimits(): OrganizationScanLimits {
        // Arguments are passed by position, so a reordering could swap the two counts or the two
        // flags, which share a type, without a compile error.
        return OrganizationScanLimits(
            tier,
            object_scan_count ?: 0,
            doc_scan_count ?: 0,
            scan_limit ?: Int.MAX_VALUE,
            can_create_object,
            can_create_doc
        )
    }
}
