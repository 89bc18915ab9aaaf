/*
 * Wraps one Supabase client with the Auth, Postgrest and Storage plugins installed, offering email
 * sign-in, sign-up, password reset, sign-out and session or user queries, plus the raw database
 * and storage clients. Sign-in, sign-up, reset and refresh run through retryWithBackoff, which
 * passes its settings on to RetryUtils.withRetry. Each caller can supply a shouldRetry predicate
 * that checks exception messages. Session and user reads turn any exception into null, so
 * isLoggedIn reports false when a lookup fails.
 */
package ai.belmelor.core.auth

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.flow.StateFlow

class BelmelorSupabase(
    supabaseUrl: String,
    supabaseKey: String
) {
    companion object {
        private const val TAG = "BelmelorSupabase"
    }

    /**
     * Built once per instance from the constructor arguments; every method and both getters share
     * this client.
     */
    private val supabase = createSupabaseClient(
        supabaseUrl = supabaseUrl,
        supabaseKey = supabaseKey
    ) {
        install(Auth)
        install(Postgrest)
        install(Storage)
    }

    /**
     * The client's own flow, so collectors see status changes caused by signIn, signOut and
     * refreshSession.
     */
    val sessionStatus: StateFlow<SessionStatus> = supabase.auth.sessionStatus

    // Executes a suspend function with exponential backoff retry logic.
    private suspend fun <T> retryWithBackoff(
        maxRetries: Int = 3,
        initialDelayMillis: Long = 1000L,
        maxDelayMillis: Long = 32000L,
        exponentialBase: Double = 2.0,
        shouldRetry: (Exception) -> Boolean = { true },
        operationName: String? = null,
        block: suspend () -> T
    ): T = RetryUtils.withRetry(
        maxRetries,
        initialDelayMillis,
        maxDelayMillis,
        exponentialBase,
        shouldRetry,
        operationName
    ) { block() }

    // =========================================================================
    // AUTHENTICATION
    // =========================================================================

    suspend fun signIn(email: String, password: String) {
        // A message containing "Invalid login credentials" in any case stops retrying; a null
        // message is treated as empty and so is retried.
        retryWithBackoff(
            operationName = "Supabase SignIn",
            shouldRetry = { exception ->
                // Don't retry on invalid credentials
                !exception.message.orEmpty().contains("Invalid login credentials", ignoreCase = true)
            }
        ) {
            supabase.auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
        }
    }

    suspend fun signUp(email: String, password: String) {
        // The word "invalid" matches case-insensitively anywhere in the message, so any error
        // mentioning it, such as one about an invalid email, is not retried.
        retryWithBackoff(
            operationName = "Supabase SignUp",
            shouldRetry = { exception ->
                // Don't retry on client errors (already registered, invalid email)
                !exception.message.orEmpty().contains("already registered", ignoreCase = true) &&
                !exception.message.orEmpty().contains("invalid", ignoreCase = true)
            }
        ) {
            supabase.auth.signUpWith(Email) {
                this.email = email
                this.password = password
            }
        }
    }

    suspend fun sendResetPasswordLink(email: String) {
        retryWithBackoff(operationName = "Supabase ResetPassword") {
            supabase.auth.resetPasswordForEmail(email)
        }
    }

    suspend fun signOut() {
        // No retry and no catch here, so a failure reaches the caller.
        supabase.auth.signOut()
    }

    suspend fun getCurrentSession(): UserSession? {
        return try {
            supabase.auth.currentSessionOrNull()
        } catch (_: Exception) {
            null
        }
    }

    // Forces Supabase to fetch a new JWT token from their servers.
    suspend fun refreshSession() {
        retryWithBackoff(operationName = "Supabase RefreshSession") {
            supabase.auth.refreshCurrentSession()
        }
    }

    suspend fun getCurrentUser(): UserInfo? {
        return try {
            supabase.auth.currentUserOrNull()
        } catch (_: Exception) {
            null
        }
    }

    suspend fun isLoggedIn(): Boolean {
        // An exception inside getCurrentSession reads as logged out.
        return getCurrentSession() != null
    }

    // =========================================================================
    // CLIENT TOOLS
    // =========================================================================

    val database: Postgrest get() = supabase.postgrest
    /**
     * Each access returns the plugin from the shared client.
     */
    val storage: Storage get() = supabase.storage
}
