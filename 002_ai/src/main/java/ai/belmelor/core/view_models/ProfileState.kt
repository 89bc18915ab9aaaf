/*
 * Three load states for profile data; only Error carries a message.
 */
package ai.belmelor.core.view_models

sealed class ProfileState {
    object Loading : ProfileState()
    object Success : ProfileState()
    data class Error(val message: String) : ProfileState()
}
