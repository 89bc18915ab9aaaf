/*
 * Adds sign-in, sign-up, sign-out and password-reset email operations to SessionRepository, each
 * returning a Result<Unit> to report the outcome.
 */
package ai.belmelor.core.auth

/**
 * Repository for authentication operations - extends SessionRepository.
 */
interface AuthRepository: SessionRepository {

    suspend fun signIn(email: String, password: String): Result<Unit>
    suspend fun signUp(email: String, password: String): Result<Unit>
    suspend fun signOut(): Result<Unit>
    suspend fun sendPasswordResetEmail(email: String): Result<Unit>
}
