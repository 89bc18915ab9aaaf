/*
 * Holds one user profile decoded by kotlinx.serialization, plus a full name computed on each read.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileRO(
    val id: String,
    val first_name: String,
    val last_name: String,
    val organization_id: String,
    val invitation_status: String?,
    val email: String
){
    /**
     * Has no backing field, so it is not serialized; for example, "A" and "B" give "A B".
     */
    val fullName: String
        get() = "$first_name $last_name"
}
