/*
 * Declares the suspendable, Result-wrapped operations for loading an organization, its members and
 * its scan limits, alongside an observable cached organization.
 */
package ai.belmelor.core.organization

import ai.belmelor.core.organization.models.Organization
import ai.belmelor.core.organization.models.OrganizationScanLimits
import ai.belmelor.core.profile.UserProfile
import kotlinx.coroutines.flow.StateFlow

/**
 * Central repository for all organization-related data.
 * Exposes an in-memory cached copy of the organization.
 */
interface OrganizationRepository {
    /**
     * Nullable, so collectors must handle having no organization.
     */
    val cachedOrganization: StateFlow<Organization?>

    /**
     * Callers that omit forceRefresh pass false.
     */
    suspend fun fetchOrganization(forceRefresh: Boolean = false): Result<Organization>
    suspend fun fetchOrganizationMembers(): Result<List<UserProfile>>
    /**
     * All three scan-limit checks return the same OrganizationScanLimits type.
     */
    suspend fun checkDocumentScanLimit(): Result<OrganizationScanLimits>
    suspend fun checkObjectScanLimit(): Result<OrganizationScanLimits>
    suspend fun checkObjectAndDocumentScanLimit(): Result<OrganizationScanLimits>
    /**
     * Not suspend, so it can be called outside a coroutine.
     */
    fun clearCache()
}
