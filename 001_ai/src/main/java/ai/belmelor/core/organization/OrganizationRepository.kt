/*
 * Declares suspending calls that load an organization, its members and its scan limits, each
 * wrapped in Result so callers handle failure as a value.
 */
package ai.belmelor.core.organization

import ai.belmelor.core.organization.models.Organization
import ai.belmelor.core.organization.models.OrganizationScanLimits
import ai.belmelor.core.profile.UserProfile
import kotlinx.coroutines.flow.StateFlow

interface OrganizationRepository {

    /**
     * A StateFlow always has a current value that can be read without suspending; here that value
     * may be null.
     */
    val cachedOrganization: StateFlow<Organization?>

    /**
     * Callers that omit the argument pass false for forceRefresh.
     */
    suspend fun fetchOrganization(forceRefresh: Boolean = false): Result<Organization>

    suspend fun fetchOrganizationMembers(): Result<List<UserProfile>>

    suspend fun checkDocumentScanLimit(): Result<OrganizationScanLimits>

    suspend fun checkObjectScanLimit(): Result<OrganizationScanLimits>

    suspend fun checkObjectAndDocumentScanLimit(): Result<OrganizationScanLimits>
}
