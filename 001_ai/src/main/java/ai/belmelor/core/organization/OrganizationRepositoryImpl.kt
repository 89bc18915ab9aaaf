/*
 * Loads the signed-in user's organization from the API and publishes it through a state flow, and
 * answers scan-limit checks from an in-memory cache. Both rely on the user profile that
 * ProfileRepository has already cached, and neither loads that profile itself. A limit check
 * reuses fetched limits for one minute and then throws OrgReachedScanLimitException when the
 * requested object or document capability is off. clearCache resets both caches, and
 * fetchOrganization(forceRefresh = true) calls it before fetching. Every public method reports
 * errors as Result.failure instead of throwing them.
 */
package ai.belmelor.core.organization

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.exceptions.OrgReachedScanLimitException
import ai.belmelor.core.api.models.toOrganization
import ai.belmelor.core.api.models.toUserProfile
import ai.belmelor.core.common.Log
import ai.belmelor.core.organization.models.Organization
import ai.belmelor.core.organization.models.OrganizationScanLimits
import ai.belmelor.core.profile.NoUserProfileException
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.profile.UserProfile
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OrganizationRepositoryImpl(
    private val fortressApiService: FortressApiService,
    private val profileRepository: ProfileRepository
) : OrganizationRepository {

    /**
     * Stays null until a fetch succeeds, and is set back to null by clearCache.
     */
    private val _cachedOrganization = MutableStateFlow<Organization?>(null)
    override val cachedOrganization: StateFlow<Organization?> = _cachedOrganization.asStateFlow()

    // Cache timestamp for organization
    private var cacheTimestampOrg: Long = 0

    // Scan limits cache (1 min expiration)
    private var cachedLimits: OrganizationScanLimits? = null
    /**
     * Epoch milliseconds of the last limits write, including the fallback write; zero together
     * with null limits forces a fetch.
     */
    private var cacheTimestampLimits: Long = 0
    companion object {
        private const val TAG = "OrganizationRepository"

        /**
         * The type argument is "object" or "document", as passed by checkScanLimits.
         */
        private fun generateBaseErrorMessage(type: String): String {
            return "Your organization has reached the limit of $type scans permitted for your tier. " +
                    "\n\nIf you would like to scan more, please email info@scanner.example to upgrade the tier of your organization. " +
                    "\n\nThanks for trying Belmelor Scan!"
        }
    }

    /**
     * A forced refresh also drops the cached scan limits; the organization itself is fetched from
     * the API on every call.
     */
    override suspend fun fetchOrganization(forceRefresh: Boolean): Result<Organization> = try {
        if (forceRefresh) {
            clearCache()
        }
        val profile = profileRepository.cachedUserProfile.value
            ?: throw NoUserProfileException("No user profile found to fetch organization")

        // A profile without organization_id fails with the same NoUserProfileException as a
        // missing profile.
        profile.organization_id?.let { orgId ->
            Log.d(TAG, "Fetching organization from cached user profile: $orgId")

            val organization = fortressApiService.fetchOrganization(orgId)
                .getOrThrow()
                .toOrganization()

            // Written only after a successful fetch, so a failure leaves the previous organization
            // in place.
            _cachedOrganization.value = organization
            Result.success(organization)
        } ?: throw NoUserProfileException("No user profile found to fetch organization")
    } catch (e: Exception) {
        Log.w(TAG, e.message ?: "An exception occurred fetching user profile.")
        Result.failure(e)
    }

    override suspend fun fetchOrganizationMembers(): Result<List<UserProfile>> = try {
        val profile = profileRepository.cachedUserProfile.value
            ?: throw NoUserProfileException()

        // organization_id is passed unchecked, and mapCatching turns a failed conversion into a
        // failed Result.
        fortressApiService.fetchOrganizationMembers(profile.id, profile.organization_id)
            .mapCatching {
                it.map { it.toUserProfile() }
            }
    } catch (e: Exception) {
        Log.d(TAG, "Failed to fetch organization members: $e")
        Result.failure(e)
    }

    private suspend fun checkScanLimits(verifyObjects: Boolean = false, verifyDocuments: Boolean = false): Result<OrganizationScanLimits> = try {
        val currentTime = Clock.System.now().toEpochMilliseconds()

        // Freshness example: limits written at t=0 are reused for a call at t=59,999 and refetched
        // at t=60,000.
        val limits = cachedLimits?.takeIf {
            currentTime - cacheTimestampLimits < 60_000
        } ?: run {
            fortressApiService.fetchScanLimits()
                .mapCatching { it.toOrganizationScanLimits() }
                .onSuccess {
                    cachedLimits = it
                    cacheTimestampLimits = Clock.System.now().toEpochMilliseconds()
                }
                .onFailure { error ->
                    // Fall back to unrestricted limits unless the limit itself was reached
                    when (error) {
                        is OrgReachedScanLimitException -> Unit
                        else -> {
                            // For any error other than a reached limit, these permissive defaults
                            // are cached for a minute; getOrThrow still rethrows the error, so
                            // only later calls in that window get them.
                            cachedLimits = OrganizationScanLimits(
                                "free",
                                0,
                                0,
                                Int.MAX_VALUE,
                                true,
                                true,
                            )
                            cacheTimestampLimits = Clock.System.now().toEpochMilliseconds()
                        }
                    }
                }.getOrThrow()
        }

        // Cached limits pass through the same checks, so limits fetched within the last minute can
        // still block a scan.
        if (verifyObjects && !limits.canCreateObject)
            throw OrgReachedScanLimitException(
                generateBaseErrorMessage("object")
            )
        if (verifyDocuments && !limits.canCreateDocument)
            throw OrgReachedScanLimitException(
                generateBaseErrorMessage("document")
            )

        Result.success(limits)
    } catch (e: Exception) {
        Log.d(TAG, "Failed to fetch scan limits: ${e.message}")
        Result.failure(e)
    }

    /**
     * Arguments are positional (verifyObjects, verifyDocuments), so swapping them would check the
     * wrong capability.
     */
    override suspend fun checkDocumentScanLimit(): Result<OrganizationScanLimits> = checkScanLimits(false, true)

    override suspend fun checkObjectScanLimit(): Result<OrganizationScanLimits> = checkScanLimits(true, false)

    override suspend fun checkObjectAndDocumentScanLimit(): Result<OrganizationScanLimits> = checkScanLimits(true, true)

    /**
     * Clears the cached organization and scan limits
     */
    override fun clearCache() {
        // Clearing both the values and the timestamps makes the next call of either kind go to the
        // API.
        _cachedOrganization.value = null
        cacheTimestampOrg = 0
        cachedLimits = null
        cacheTimestampLimits = 0
    }
}
