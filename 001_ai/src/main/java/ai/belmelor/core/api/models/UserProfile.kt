/*
 * Maps API read objects to core models: a user profile is copied field by field, and an
 * organization is copied the same way except for its metadata, which toDeepMap turns into a map.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.common.extensions.toDeepMap
import ai.belmelor.core.organization.models.Organization
import ai.belmelor.core.profile.UserProfile

/**
 * Each field is passed through under the same name, with nothing changed or defaulted.
 */
internal fun UserProfileRO.toUserProfile(): UserProfile =
    UserProfile(
        id = id,
        first_name = first_name,
        last_name = last_name,
        organization_id = organization_id,
        invitation_status = invitation_status,
        email = email
    )

/**
 * Null metadata stays null; otherwise toDeepMap converts it.
 */
@Suppress("UNCHECKED_CAST")
internal fun OrganizationRO.toOrganization(): Organization =
    Organization(
        id = id,
        name = name,
        tier = tier,
        verified = verified,
        archived = archived,
        metadata = metadata?.toDeepMap() as Map<String, Any>?
    )
