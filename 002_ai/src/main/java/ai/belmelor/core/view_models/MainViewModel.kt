/*
 * Drives the app's top-level screen state and side effects from the auth, profile, carrier and
 * version sources. Construction starts five coroutines in viewModelScope. They initialize the
 * session and then map authFlow into uiState, feed the version check into showOutdatedAppAlert,
 * refresh MyCarrier status for sessions with an access token, pass resolved profiles to
 * onSessionIdentified, and detect a session ending. The public methods overwrite uiState directly,
 * so a later authFlow emission can replace a state they set.
 */
package ai.belmelor.core.view_models

import ai.belmelor.core.auth.AuthRepository
import ai.belmelor.core.auth.SessionRepository
import ai.belmelor.core.common.Log
import ai.belmelor.core.common.Resource
import ai.belmelor.core.mycarrier.MyCarrierRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.profile.UserProfile
import ai.belmelor.core.versioning.IsAppOutdatedUseCase
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class MainViewModel(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val myCarrierRepository: MyCarrierRepository,
    private val isAppOutdatedUseCase: IsAppOutdatedUseCase,
    /**
     * Optional callback invoked when a session that was present during the
     * current app run goes away (see [init]).
     */
    private val onNewSessionStarted: (() -> Unit)? = null,
    /**
     * Optional callback invoked with each distinct, non-null cached user
     * profile once it has resolved.
     */
    private val onSessionIdentified: ((UserProfile) -> Unit)? = null,
) : ViewModel() {

    /**
     * Stays Loading until validateAuthenticationStatus sees the first authFlow value or an
     * exception.
     */
    private val _uiState = MutableStateFlow<MainUiState>(MainUiState.Loading)
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /** App-wide MyCarrier routing flag. */
    val usingMyCarrier = myCarrierRepository.usingMyCarrier

    private val _showOutdatedAppAlert = MutableStateFlow<String?>(null)
    val showOutdatedAppAlert = _showOutdatedAppAlert.asStateFlow()

    init {
        validateAuthenticationStatus()
        verifyAppIsNotOutdated()

        viewModelScope.launch {
            // Runs on every emission, not only on a change of session, so a session emitted again
            // with a token triggers another refresh.
            authRepository.currentSession.collect { currentSession ->
                if (currentSession?.accessToken != null) {
                    // New user session detected, refresh MyCarrier status
                    Log.d("SettingsRepository", "New user session detected, refreshing MyCarrier status")
                    myCarrierRepository.refreshMyCarrierStatus(
                        true,
                        currentSession.accessToken,
                    )
                }
            }
        }

        // Notify the identification hook each time a distinct profile resolves.
        viewModelScope.launch {
            profileRepository.cachedUserProfile
                .filterNotNull()
                .distinctUntilChanged()
                .collect { profile -> onSessionIdentified?.invoke(profile) }
        }

        // Fire the callback when a session that was present goes away.
        var hadSession = false
        // hadSession is read and written only inside this coroutine. A null before any session,
        // such as a signed-out start, does not fire the callback; only a non-null session followed
        // by null does, once per such transition.
        viewModelScope.launch {
            authRepository.currentSession.collect { session ->
                if (session != null) {
                    hadSession = true
                } else if (hadSession) {
                    hadSession = false
                    onNewSessionStarted?.invoke()
                }
            }
        }
    }

    private fun verifyAppIsNotOutdated() {
        viewModelScope.launch {
            isAppOutdatedUseCase().collect { result ->
                if (result is Resource.Success) {
                    // A blank message becomes null, so the alert carries only non-blank text.
                    // Results other than Success leave the previous value unchanged.
                    _showOutdatedAppAlert.value = result.data?.ifBlank { null }
                }
            }
        }
    }

    private fun validateAuthenticationStatus() {
        viewModelScope.launch {
            try {
                // initializeSession must finish before authFlow is collected. If it throws,
                // collection never starts and the state becomes Unauthenticated.
                authRepository.initializeSession()

                // collect does not return while the flow stays active, so each later authFlow
                // value rewrites uiState. Every value other than NONE counts as Authenticated.
                authRepository.authFlow
                    .collect { authFlow ->
                        _uiState.value = if (authFlow != SessionRepository.AuthFlow.NONE) {
                            MainUiState.Authenticated
                        } else {
                            MainUiState.Unauthenticated
                        }
                    }

            } catch (e: Exception) {
                // Also catches an exception thrown during collection, after which uiState no
                // longer follows authFlow.
                _uiState.value = MainUiState.Unauthenticated // Considering exception as 'unauthenticated'
            }
        }
    }

    fun onAuthenticationSuccess() {
        _uiState.value = MainUiState.Authenticated
    }

    fun onSignOut() {
        viewModelScope.launch {
            // Clear MyCarrier state on logout
            Log.d("SettingsRepository", "Clearing MyCarrier state on sign out")
            // MyCarrier state is cleared before signOut runs. Unauthenticated is set only after
            // signOut returns, so if signOut throws, uiState is left as it was.
            myCarrierRepository.clearAllMyCarrierState()

            authRepository.signOut()
            _uiState.value = MainUiState.Unauthenticated
        }
    }

    fun navigateToSignUp() {
        // Signup holds until another method or an authFlow emission overwrites it.
        _uiState.value = MainUiState.Signup
    }
}
