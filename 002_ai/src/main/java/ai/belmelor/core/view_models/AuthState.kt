/*
 * Three sign-in states, with Idle distinct from signed in or out.
 */
package ai.belmelor.core.view_models

sealed class AuthState {
    object Idle : AuthState()
    object SignedIn : AuthState()
    object SignedOut : AuthState()
}
