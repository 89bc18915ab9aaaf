/*
 * User identity and organization data; fullName joins the first and last names with one space.
 */
package ai.belmelor.core.profile

data class UserProfile(
    val id: String,
    val first_name: String,
    val last_name: String,
    val organization_id: String,
    val invitation_status: String?,
    val email: String
) {
    val fullName: String get() = "$first_name $last_name"
}
