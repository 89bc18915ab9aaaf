package ai.belmelor.core.api.models

import ai.belmelor.core.common.extensions.toDeepMap
import ai.belmelor.core.organization.models.Organization
import ai.belmelor.core.profile.UserProfile

/**
 * Copies each wire field to the profile unchanged, only renaming.
 */
internal fun UserProfileRO.toUserProfile(): UserProfile =
    UserProfile(
        id = id,
        firstName = first_name,
        lastName = last_name,
        organizationId = organization_id,
        invitationStatus = invitation_status,
        email = email
    )

/**
 * Null metadata stays null; otherwise toDeepMap converts it. verified and archived become
 * isVerified and isArchived.
 */
internal fun OrganizationRO.toOrganization(): Organization =
    Organization(
        id = id,
        name = name,
        tier = tier,
        isVerified = verified,
        isArchived = archived,
        metadata = metadata?.toDeepMap()
    )
