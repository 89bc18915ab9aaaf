/*
 * Turns the user's sign-in, sign-up, password-reset and sign-out actions into calls on the auth
 * repository, and reports the outcome through observable state for the UI. Each action runs in its
 * own coroutine on the view model scope and shares three flows: a loading flag, an error message
 * and a success message. Each action except sign-out clears the old error, raises the loading
 * flag, and lowers it in a finally block whatever the outcome. Signed-in status is not set by
 * these actions: it is derived from the repository's session flow.
 */
package ai.belmelor.core.view_models

import ai.belmelor.core.auth.AuthRepository
import ai.belmelor.core.auth.SessionRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.exception.AuthRestException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel for handling authentication operations
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {
    companion object {
        private const val TAG = "AuthViewModel"
        /**
         * Caps each repository call at 45 seconds; past that the wait fails with a timeout, and
         * the UI gets a message about the internet connection instead of a hung spinner.
         */
        private const val AUTH_TIMEOUT_MILLIS = 45_000L
    }

    // Derive UI state from the repository's session state
    val authState: StateFlow<AuthState> = authRepository.currentSession
        .map { session ->
            if (session != null) AuthState.SignedIn else AuthState.SignedOut
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = AuthState.SignedOut,
        )

    // UI state for loading indicators
    private val _isLoading = MutableStateFlow(false)
    /**
     * All actions share this one flag, so if two run at once, the first to finish turns it off
     * while the other is still running.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // UI state for error messages
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // UI state for success messages
    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    // Expose the auth flow for navigation
    val authFlow: StateFlow<SessionRepository.AuthFlow> = authRepository.authFlow

    // Expose the current session
    val currentSession = authRepository.currentSession

    /**
     * Authenticate a user with email and password
     */
    fun signIn(
        email: String,
        password: String,
    ) {
        // Each call starts a new coroutine, and an earlier call is not cancelled, so repeated taps
        // can send the request more than once.
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null

                // The repository returns a Result; getOrThrow turns a failure into an exception,
                // so the catch blocks below handle it like the timeout. The timeout catch comes
                // before the general Exception catch, so it wins.
                withTimeout(AUTH_TIMEOUT_MILLIS) {
                    authRepository.signIn(email, password)
                }.getOrThrow()
            } catch (e: TimeoutCancellationException) {
                _error.value = "Login timed out. Please check your internet connection and try again."
            } catch (e: AuthRestException) {
                // Auth server errors show their description with a period added, not the raw
                // exception message.
                _error.value = e.errorDescription + "."
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to sign in"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Create a new user account
     */
    fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
    ) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null

                // Here the Result is checked directly rather than rethrown, so a failed result is
                // reported through the same error flow.
                val result = withTimeout(AUTH_TIMEOUT_MILLIS) {
                    authRepository.signUp(email, password)
                }

                if (result.isSuccess) {
                    // Success does not change the sign-in state; this message only tells the user
                    // to confirm their email.
                    _successMessage.value = "Account created successfully! " +
                        "Please check your email to verify your account."
                } else {
                    _error.value = result.exceptionOrNull()?.message ?: "Failed to create account"
                }
            } catch (e: TimeoutCancellationException) {
                _error.value = "Registration timed out. Please check your internet connection and try again."
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to create account"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Send password reset email
     */
    fun sendPasswordResetEmail(email: String) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null

                val result = withTimeout(AUTH_TIMEOUT_MILLIS) {
                    authRepository.sendPasswordResetEmail(email)
                }

                if (result.isSuccess) {
                    _successMessage.value = "Password reset email sent! " +
                        "Please check your email."
                } else {
                    _error.value = result.exceptionOrNull()?.message ?: "Failed to send reset email"
                }
            } catch (e: TimeoutCancellationException) {
                _error.value = "Request timed out. Please check your internet connection and try again."
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to send reset email"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Clear error message
     */
    fun clearError() {
        // The UI calls this after showing an error, so the same message is not shown again.
        _error.value = null
    }

    /**
     * Clear success message
     */
    fun clearSuccessMessage() {
        _successMessage.value = null
    }

    /**
     * onSignOut signs out the current user session.
     */
    fun onSignOut() {
        viewModelScope.launch {
            // Sign-out has no loading flag or error handling. Messages are cleared only after the
            // call returns, so old text stays until then.
            authRepository.signOut()
            // authState will automatically update via the currentSession flow
            _error.value = null
            _successMessage.value = null
        }
    }

    /**
     * Reset the view model to idle state
     */
    fun resetToIdle() {
        // Resets only the shared flows; a request still running is not cancelled and may later set
        // them again.
        _error.value = null
        _successMessage.value = null
        _isLoading.value = false
    }
}
