package ai.belmelor.core.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for session management.
 */
interface SessionRepository {

    /**
     * As a data class it compares by token values, so setting an equal session on a StateFlow does
     * not re-emit.
     */
    data class AuthSession(val accessToken: String, val refreshToken: String)

    /**
     * Observable session state retrieved through flow.
     */
    val currentSession: StateFlow<AuthSession?>

    /**
     * Observable authentication flow (EmailPassword, Trial or None).
     */
    val authFlow: StateFlow<AuthFlow>

    /**
     * Initializes the session.
     */
    suspend fun initializeSession()

    /**
     * Refreshes the current session.
     * Returns session details on success or an exception on failure.
     */
    suspend fun refreshSession(): Result<AuthSession?>

    /**
     * Checks if user is logged in.
     */
    fun isLoggedIn(): Boolean = authFlow.value != AuthFlow.NONE

    /**
     * Type of authentication flow.
     */
    enum class AuthFlow(val value: String) {
        EMAIL_PASSWORD(value = "EmailPassword"),
        TRIAL(value = "Trial"),
        /**
         * Only NONE makes isLoggedIn false, so a trial counts as logged in whatever currentSession
         * holds.
         */
        NONE(value = "None")
    }
}
