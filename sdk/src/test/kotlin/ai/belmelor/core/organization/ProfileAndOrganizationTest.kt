/*
 * Covers the profile and organization repositories of an SDK built with a new user's key. One test
 * fetches and caches the profile, the organization and its members, then clears the caches. Two
 * tests run the scan-limit checks, one in an organization limited to one scan and one in an
 * organization with no limit.
 */
package ai.belmelor.core.organization

import ai.belmelor.core.TestSdk
import ai.belmelor.core.api.exceptions.OrgReachedScanLimitException
import ai.belmelor.core.repos.Repos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileAndOrganizationTest {

    @Test
    fun profileOrganizationAndMembersAreFetched() = runBlocking {
        val user = Repos.newUser()
        val sdk = Repos.sdk(user)
        val profiles = sdk.profile
        val organizations = sdk.organization

        // The fetched profile matches the backend user's email and organization id.
        val profile = profiles.fetchUserProfile().getOrThrow()
        assertEquals(user.email, profile.email)
        assertEquals(user.orgId, profile.organization_id)
        val organization = organizations.fetchOrganization().getOrThrow()
        assertEquals(user.orgId, organization.id)
        // fetchOrganization also stores its result in cachedOrganization.
        assertEquals(organization, organizations.cachedOrganization.value)
        // A fresh organization has only its creator as a member.
        assertEquals(listOf(user.email), organizations.fetchOrganizationMembers().getOrThrow().map { it.email })

        organizations.clearCache()
        profiles.clearCache()
        assertNull(organizations.cachedOrganization.value)
        assertNull(profiles.cachedUserProfile.value)
    }

    @Test
    fun scanLimitRefusesAScanPastTheLimit() = runBlocking {
        val user = Repos.newUser()
        // The limit of 1 is set at the backend before the SDK is built.
        TestSdk.backend.setScanLimit(user.orgId, 1)
        val sdk = Repos.sdk(user)
        val profiles = sdk.profile
        val organizations = sdk.organization
        // No scans yet, so 0 is under the limit of 1.
        assertTrue(organizations.checkObjectScanLimit().isSuccess)

        // Adds an object scan by a direct POST to the backend, so the SDK's cached limits do not
        // know about it.
        Repos.shipmentWithScan(user, "object")
        // The limits are cached for a minute; a forced organization fetch drops them.
        assertTrue(organizations.checkObjectScanLimit().isSuccess)
        profiles.fetchUserProfile().getOrThrow()
        organizations.fetchOrganization(forceRefresh = true).getOrThrow()

        val refused = organizations.checkObjectScanLimit()
        assertTrue(refused.exceptionOrNull() is OrgReachedScanLimitException)
        // The combined object-and-document check refuses as well.
        assertTrue(organizations.checkObjectAndDocumentScanLimit().exceptionOrNull() is OrgReachedScanLimitException)
        // The document check still succeeds with one object scan against a limit of 1, and it
        // reports both numbers.
        val limits = organizations.checkDocumentScanLimit().getOrThrow()
        assertEquals(1, limits.objectScanCount)
        assertEquals(1, limits.scanLimit)
    }

    @Test
    fun unlimitedOrganizationMayAlwaysScan() = runBlocking {
        val user = Repos.newUser()
        val organizations = Repos.sdk(user).organization
        val limits = organizations.checkObjectAndDocumentScanLimit().getOrThrow()
        // An organization with no limit set reports Int.MAX_VALUE as its limit.
        assertEquals(Int.MAX_VALUE, limits.scanLimit)
    }
}
