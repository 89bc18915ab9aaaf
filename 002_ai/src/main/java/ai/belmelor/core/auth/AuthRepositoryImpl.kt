/*
 * Keeps the app's authentication state in two StateFlows, the current session and the kind of
 * sign-in flow, and keeps the API client's bearer token in step with them. Construction first
 * restores the flow kind from preferences, then starts two collectors on an IO scope: one reacts
 * to Supabase session status changes, the other pushes each distinct session's access token into
 * ApiService. Sign-in, refresh, startup and Authenticated handling all publish a session only
 * after a profile fetch made with its token succeeds. Sign-out and NotAuthenticated or
 * RefreshFailure statuses reset the session and flow kind to empty.
 */
package ai.belmelor.core.auth

import ai.belmelor.core.api.ApiService
import ai.belmelor.core.api.exceptions.OrgNotVerifiedException
import ai.belmelor.core.auth.SessionRepository.AuthFlow
import ai.belmelor.core.auth.SessionRepository.AuthSession
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.Preferences
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthRepositoryImpl(
    private val supabase: BelmelorSupabase,
    private val preferences: Preferences,
    private val apiService: ApiService,
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository,
) : AuthRepository {

    /**
     * The SupervisorJob keeps a failing child, such as a watchdog, from cancelling the long-lived
     * collectors launched in this scope.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Watchdog job for a session stuck in `Initializing`.
    private var initializingWatchdogJob: Job? = null
    /**
     * Null means no verified session; a non-null value is written only after the profile fetch
     * succeeded with that session's token.
     */
    private val _currentSession = MutableStateFlow<AuthSession?>(null)
    override val currentSession: StateFlow<AuthSession?> = _currentSession.asStateFlow()

    /**
     * Mirrored to preferences under "auth_flow" by saveAuthFlow, so it survives restarts.
     */
    private val _authFlow = MutableStateFlow(AuthFlow.NONE)
    override val authFlow: StateFlow<AuthFlow> = _authFlow.asStateFlow()

    companion object {
        private const val TAG = "AuthRepository"
        // The watchdog waits 20 seconds in Initializing before forcing a refresh.
        private const val SUPABASE_INITIALIZING_TIMEOUT_MS = 20_000L
    }

    /**
     * The order matters: the flow kind is restored synchronously before the status collector
     * starts, so an Authenticated status sees the saved value and upgrades only NONE.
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
            // StateFlow emits the initial null and skips equal values, so the API client starts
            // without a token and then follows only the latest distinct session.
            _currentSession.collect { session ->
                apiService.overrideBearerToken(session?.accessToken)
            }
        }
    }

    /**
     * The token is set before the profile fetch so that request is authenticated. A failed fetch
     * leaves the published session as it was, while any exception, including a missing Supabase
     * session, clears it.
     */
    override suspend fun initializeSession() {
        try {
            val session = supabase.getCurrentSession()?.toAuthSession() ?: throw Exception("No supabase session")
            apiService.overrideBearerToken(session.accessToken)
            val result = profileRepository.fetchUserProfile()
            if (result.isSuccess) {
                _currentSession.value = session
                apiService.overrideBearerToken(session.accessToken)
            }
        } catch (e: Exception) {
            _currentSession.value = null
        }
    }

    /**
     * Any stored value other than the EMAIL_PASSWORD or TRIAL values falls back to NONE.
     */
    private fun getSavedAuthFlow(): AuthFlow {
        return when (preferences.getString("auth_flow", AuthFlow.NONE.value)) {
            AuthFlow.EMAIL_PASSWORD.value -> AuthFlow.EMAIL_PASSWORD
            AuthFlow.TRIAL.value -> AuthFlow.TRIAL
            else -> AuthFlow.NONE
        }
    }

    /**
     * The success value is whatever session is published afterwards. If the profile fetch fails,
     * that is the previous session or null, so success does not mean the session was replaced. A
     * missing session returns failure without changing state.
     */
    override suspend fun refreshSession(): Result<AuthSession?> {
        return try {
            supabase.refreshSession()
            val session = supabase.getCurrentSession() ?: return Result.failure(Exception("Session refresh failed: No session returned"))
            apiService.overrideBearerToken(session.accessToken)
            val result = profileRepository.fetchUserProfile()
            if (result.isSuccess) {
                _currentSession.value = session.toAuthSession()
                apiService.overrideBearerToken(session.accessToken)
            }
            Result.success(_currentSession.value)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Each status first cancels any pending watchdog, so at most one watchdog is alive and it only
     * fires if Initializing was the latest status.
     */
    private fun startSupabaseSessionMonitoring() {
        repositoryScope.launch {
            supabase.sessionStatus.collect { sessionStatus ->
                Log.d(TAG, "Supabase session status changed: $sessionStatus")

                // Any new status cancels a pending watchdog.
                initializingWatchdogJob?.cancel()
                initializingWatchdogJob = null

                when (sessionStatus) {
                    is SessionStatus.Authenticated -> {
                        apiService.overrideBearerToken(sessionStatus.session.accessToken)
                        val result = profileRepository.fetchUserProfile()
                        if (result.isSuccess) {
                            _currentSession.value = sessionStatus.session.toAuthSession()
                        }
                        // Only NONE is upgraded, so a saved TRIAL flow is kept when Supabase
                        // reports an authenticated session.
                        if (_authFlow.value == AuthFlow.NONE) {
                            _authFlow.value = AuthFlow.EMAIL_PASSWORD
                            saveAuthFlow(AuthFlow.EMAIL_PASSWORD)
                        }
                    }

                    is SessionStatus.NotAuthenticated,
                    is SessionStatus.RefreshFailure -> {
                        Log.d(TAG, "Session ${sessionStatus::class.simpleName}, clearing auth state")
                        _currentSession.value = null
                        _authFlow.value = AuthFlow.NONE
                        saveAuthFlow(AuthFlow.NONE)
                        apiService.overrideBearerToken(null)
                    }

                    is SessionStatus.Initializing -> {
                        // Keep Initializing non-fatal (don't clear auth state); a
                        // watchdog forces a refresh if the status stays there.
                        Log.d(TAG, "Session status: $sessionStatus")
                        // The Result of refreshSession is ignored here; the watchdog changes state
                        // only through what refreshSession itself publishes.
                        initializingWatchdogJob = repositoryScope.launch {
                            delay(SUPABASE_INITIALIZING_TIMEOUT_MS)
                            // Guard for a session that transitioned while we slept.
                            if (supabase.sessionStatus.value is SessionStatus.Initializing) {
                                Log.w(TAG, "Session stuck in Initializing for ${SUPABASE_INITIALIZING_TIMEOUT_MS}ms, forcing a session refresh")
                                refreshSession()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The flow kind and session are published only after the profile fetch succeeds. On failure,
     * getOrThrow rethrows the error so the caller receives it as Result.failure.
     */
    override suspend fun signIn(email: String, password: String): Result<Unit> {
        return try {
            supabase.signIn(email, password)

            val session = supabase.getCurrentSession() ?: return Result.failure(Exception("Sign in failed: No session returned"))
            apiService.overrideBearerToken(session.accessToken)
            val result = profileRepository.fetchUserProfile().onFailure { e ->
                Log.w(TAG, "fetching profile exception", e)
                // If the org is not verified or we are not authenticated, sign out completely
                if (e is OrgNotVerifiedException || e.message?.contains("Not authenticated") == true) {
                    // This runs before the error is rethrown. An unverified organization or an
                    // auth rejection therefore leaves no Supabase session behind, not just an
                    // unpublished one.
                    signOut()
                }
            }
            result.getOrThrow()
            _authFlow.value = AuthFlow.EMAIL_PASSWORD
            saveAuthFlow(AuthFlow.EMAIL_PASSWORD)
            _currentSession.value = session.toAuthSession()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * No local state is touched here; a session can appear only through the status collector.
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

    /**
     * Supabase is signed out first; if that throws, local state and caches stay as they were. Once
     * the session becomes null, the observeAuthSession collector clears the bearer token.
     */
    override suspend fun signOut(): Result<Unit> {
        return try {
            supabase.signOut()
            saveAuthFlow(AuthFlow.NONE)
            _authFlow.value = AuthFlow.NONE
            _currentSession.value = null
            profileRepository.clearCache()
            organizationRepository.clearCache()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * This is the same key that getSavedAuthFlow reads at construction.
     */
    private fun saveAuthFlow(authFlow: AuthFlow) {
        preferences.setString("auth_flow", authFlow.value)
    }
}
