@file:JvmName("AuthRepositoryImplKt")

package ai.belmelor.core.auth

import io.github.jan.supabase.auth.user.UserSession

/**
 * Extension to convert Supabase UserSession to AuthSession
 */
fun UserSession.toAuthSession(): SessionRepository.AuthSession {
    // Only the two tokens carry over; other UserSession fields are dropped.
    return SessionRepository.AuthSession(
        accessToken = this.accessToken,
        refreshToken = this.refreshToken
    )
}
