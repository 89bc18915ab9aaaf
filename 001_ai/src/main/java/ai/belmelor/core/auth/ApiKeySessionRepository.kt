package ai.belmelor.core.auth

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.auth.SessionRepository.AuthFlow
import ai.belmelor.core.auth.SessionRepository.AuthSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * [SessionRepository] implementation that authenticates using a static API key.
 * No network calls are made.
 *
 * Both [AuthSession.accessToken] and [AuthSession.refreshToken] are set
 * to [apiKey], and that key is forwarded directly to [FortressApiService] as a Bearer token.
 */
class ApiKeySessionRepository(
    val apiKey: String,
    val fortressApiService: FortressApiService
) : SessionRepository {

    /**
     * Starts with empty tokens until initializeSession, run from init, puts the key in.
     */
    val _currentSession = MutableStateFlow(AuthSession("", ""))
    override val currentSession: StateFlow<AuthSession?> = _currentSession.asStateFlow()

    val _authFlow = MutableStateFlow(AuthFlow.NONE)
    override val authFlow: StateFlow<AuthFlow> = _authFlow.asStateFlow()

    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Both start undispatched, so the key is the session and the API service's bearer token
        // before the constructor returns: a request made right after build carries it.
        repositoryScope.launch(start = CoroutineStart.UNDISPATCHED) { initializeSession() }
        observeAuthSession()
    }

    override suspend fun initializeSession() {
        refreshSession()
        initializeAuthenticationState()
    }

    override suspend fun refreshSession(): Result<AuthSession?> {
        // No network call; the API key serves as both tokens.
        _currentSession.value = AuthSession(apiKey, apiKey)
        // Always succeeds, since nothing here can fail.
        return Result.success(_currentSession.value)
    }

    private fun initializeAuthenticationState() {
        _authFlow.value = AuthFlow.NONE
    }

    private fun observeAuthSession() {
        repositoryScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Never completes; every session change is pushed to the API service as its bearer
            // token.
            _currentSession.collect { authSession ->
                fortressApiService.setBearerToken(authSession.accessToken)
            }
        }
    }

    companion object {
        const val TAG = "ApiKeySessionRepository"
    }
}
