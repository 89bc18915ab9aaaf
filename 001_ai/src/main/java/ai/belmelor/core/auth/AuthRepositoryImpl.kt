/*
 * Keeps the signed-in session and the chosen sign-in flow in two state flows, fed by a Supabase
 * auth wrapper and published only after a successful profile fetch. At construction it restores
 * the saved flow from settings, starts collecting the SDK session status, and starts copying every
 * session change into the API service's bearer token. Startup initialization, refresh, sign-in and
 * the status collector each read the SDK session, set the token, fetch the profile, and publish
 * the session only when that fetch succeeds. Flow changes are stored under the "auth_flow" setting
 * so they survive restarts, and signing out or an unauthenticated status clears both flows.
 */
package ai.belmelor.core.auth

import ai.belmelor.core.api.ApiService
import ai.belmelor.core.api.exceptions.OrgNotVerifiedException
import ai.belmelor.core.auth.SessionRepository.AuthFlow
import ai.belmelor.core.auth.SessionRepository.AuthSession
import ai.belmelor.core.common.AppSettings
import ai.belmelor.core.common.Log
import ai.belmelor.core.profile.ProfileRepository
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthRepositoryImpl(
    private val supabase: BelmelorSupabase,
    private val appSettings: AppSettings,
    private val apiService: ApiService,
    private val profileRepository: ProfileRepository
) : AuthRepository {

    /**
     * SupervisorJob keeps a failure in one launched collector from cancelling the other collector
     * in this scope.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _currentSession = MutableStateFlow<AuthSession?>(null)
    override val currentSession: StateFlow<AuthSession?> = _currentSession.asStateFlow()

    private val _authFlow = MutableStateFlow(AuthFlow.NONE)
    override val authFlow: StateFlow<AuthFlow> = _authFlow.asStateFlow()

    /**
     * The saved flow is loaded synchronously before the collectors launch, so the status
     * collector's NONE check compares against the restored value rather than the default.
     */
    init {
        initializeAuthenticationState()
        startSupabaseSessionMonitoring()
        observeAuthSession()

    }

    private fun initializeAuthenticationState() {
        val savedAuthFlow = getSavedAuthFlow()
        _authFlow.value = savedAuthFlow
    }

    private fun observeAuthSession() {
        repositoryScope.launch {
            // Every emission, including the initial null and each later clearing, is pushed to the
            // API service, so the bearer token follows whatever session is published.
            _currentSession.collect { authSession ->
                apiService.overrideBearerToken(authSession?.accessToken)
            }
        }
    }

    override suspend fun initializeSession() {
        try {
            // A missing SDK session is thrown into the catch below, which publishes null.
            val session = supabase.getCurrentSession()?.toAuthSession() ?: throw Exception("No supabase session")

            val profileResult = profileRepository.fetchUserProfile()
            // A failed profile fetch leaves the previously published session as it was, neither
            // replaced nor cleared.
            if (profileResult.isSuccess) {
                _currentSession.value = session
                apiService.overrideBearerToken(session.accessToken)

            }
        } catch (e: Exception) {
            _currentSession.value = null
        }
    }

    private fun getSavedAuthFlow(): AuthFlow {
        val savedValue = appSettings.getString("auth_flow", AuthFlow.NONE.value)
        // Any unrecognised or missing stored string falls back to NONE.
        return when (savedValue) {
            AuthFlow.EMAIL_PASSWORD.value -> AuthFlow.EMAIL_PASSWORD
            AuthFlow.TRIAL.value -> AuthFlow.TRIAL
            else -> AuthFlow.NONE
        }
    }

    override suspend fun refreshSession(): Result<AuthSession?> {
        return try {
            supabase.refreshSession()

            // A null session returns a failure here without touching the published state.
            val updatedSession = supabase.getCurrentSession()
                ?: return Result.failure(Exception("Session refresh failed: No session returned"))

            val profileResult = profileRepository.fetchUserProfile()
            if (profileResult.isSuccess) {
                _currentSession.value = updatedSession.toAuthSession()
                apiService.overrideBearerToken(updatedSession.accessToken)
            }

            // This is still a success when the profile fetch failed, carrying the previously
            // published session, which may be null.
            Result.success(_currentSession.value)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Monitor Supabase SDK session status to keep our state in sync
     */
    private fun startSupabaseSessionMonitoring() {
        repositoryScope.launch {
            supabase.sessionStatus
                .collect { sessionStatus ->
                    Log.d(TAG, "Supabase session status changed: $sessionStatus")
                    when (sessionStatus) {
                        is SessionStatus.Authenticated -> {
                            // The token is set before the profile fetch so that the fetch uses the
                            // new session; the session itself is published only if the fetch
                            // succeeds.
                            apiService.overrideBearerToken(sessionStatus.session.accessToken)
                            val profileResult = profileRepository.fetchUserProfile()

                            if (profileResult.isSuccess) {
                                _currentSession.value = sessionStatus.session.toAuthSession()

                            }

                            // Update our internal state to match what Supabase SDK has
                            if (_authFlow.value == AuthFlow.NONE) {
                                // Only a NONE flow is upgraded, so an existing TRIAL flow is kept.
                                _authFlow.value = AuthFlow.EMAIL_PASSWORD
                                saveAuthFlow(AuthFlow.EMAIL_PASSWORD)
                            }
                        }

                        is SessionStatus.NotAuthenticated -> {
                            Log.d(TAG, "Session not authenticated, clearing auth state")
                            _currentSession.value = null
                            _authFlow.value = AuthFlow.NONE
                            saveAuthFlow(AuthFlow.NONE)
                        }

                        else -> {
                            Log.d(TAG, "Session status: $sessionStatus")
                        }
                    }
                }
        }
    }

    override suspend fun signIn(email: String, password: String): Result<Unit> {
        try {
            supabase.signIn(email, password)
            val session = supabase.getCurrentSession() ?: return Result.failure(Exception("Sign in failed: No session returned"))

            apiService.overrideBearerToken(session.accessToken)

            val profileResult = profileRepository.fetchUserProfile()
            val exception = profileResult.exceptionOrNull()
            if (exception != null) {
                Log.w(TAG, "fetching profile exception", exception)
                // An unverified organisation or a message containing "Not authenticated" signs out
                // of the SDK before the error is rethrown; other profile errors leave the SDK
                // session in place.
                if (exception is OrgNotVerifiedException || exception.message?.contains("Not authenticated") == true) {
                    signOut()
                }
            }
            // Rethrows the profile error into the catch, so the flow and session below stay
            // unchanged on failure.
            profileResult.getOrThrow()

            // Update our auth flow state
            _authFlow.value = AuthFlow.EMAIL_PASSWORD
            saveAuthFlow(AuthFlow.EMAIL_PASSWORD)
            _currentSession.value = session.toAuthSession()

            return Result.success(Unit)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Sign-up does not change the flows or the bearer token.
     */
    override suspend fun signUp(email: String, password: String): Result<Unit> {
        return try {
            supabase.signUp(email, password)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun sendPasswordResetEmail(email: String): Result<Unit> {
        return try {
            supabase.sendResetPasswordLink(email)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun signOut(): Result<Unit> {
        return try {
            // If the SDK sign-out throws, the local flow and session are left unchanged and the
            // failure is returned.
            supabase.signOut()

            // Clear our auth flow state
            saveAuthFlow(AuthFlow.NONE)
            _authFlow.value = AuthFlow.NONE
            _currentSession.value = null

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun saveAuthFlow(authFlow: AuthFlow) {
        // Same key read by getSavedAuthFlow.
        appSettings.setString("auth_flow", authFlow.value)
    }

    companion object {
        private const val TAG = "AuthRepository"
    }
}
