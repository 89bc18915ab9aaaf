/*
 * Top-level states of the main UI, including a separate signup state.
 */
package ai.belmelor.core.view_models

sealed class MainUiState {
    object Loading : MainUiState()
    object Authenticated : MainUiState()
    object Unauthenticated : MainUiState()
    object Signup : MainUiState()
}
