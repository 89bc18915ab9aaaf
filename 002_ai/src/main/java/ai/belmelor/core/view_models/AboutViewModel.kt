/*
 * Exposes the app version and certificate from the repository as fixed read-only flows, and drives
 * a dialog for emailing event logs. The dialog's address lives in _showSendDialogEmail: null means
 * hidden, any string means shown, and showingSendDialog derives visibility from it.
 * sendEventLogsEmail takes that address, closes the dialog and sends in viewModelScope, publishing
 * busy and result state through Compose state.
 */
package ai.belmelor.core.view_models

import ai.belmelor.core.about.AboutRepository
import ai.belmelor.core.common.Log
import ai.belmelor.core.profile.ProfileRepository
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AboutViewModel(
    private val aboutRepository: AboutRepository,
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    companion object {
        const val TAG = "AboutViewModel"
    }

    val appVersion: StateFlow<String> by lazy { MutableStateFlow(aboutRepository.version).asStateFlow() }
    val ntepCertificate: StateFlow<AboutRepository.NtepCertificate> by lazy { MutableStateFlow(aboutRepository.ntepCertificate).asStateFlow() }

    var isSendingEventLogsEmail by mutableStateOf(false)
        private set
    var eventLogsEmailResult: Result<String>? by mutableStateOf(null)
        private set

    val _showSendDialogEmail = MutableStateFlow<String?>(null)
    val showSendDialogEmail: StateFlow<String?> = _showSendDialogEmail.asStateFlow()
    /**
     * Starts as false and keeps collecting for 5 seconds after the last subscriber leaves.
     */
    val showingSendDialog: StateFlow<Boolean> = _showSendDialogEmail
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Prefills the cached profile's email, or an empty string when none is cached; an empty string
     * still shows the dialog, since only null hides it.
     */
    fun showSendDialog() { _showSendDialogEmail.value = profileRepository.cachedUserProfile.value?.email ?: "" }
    fun hideSendDialog() { _showSendDialogEmail.value = null }
    fun updateSendDialogEmail(email: String?) { _showSendDialogEmail.value = email }

    // Closes the dialog and sends the event logs to the address that was entered in it.
    fun sendEventLogsEmail() {
        // With no dialog value there is no address, so nothing is sent.
        val email = _showSendDialogEmail.value ?: run { Log.d(TAG, "No email state."); return }
        _showSendDialogEmail.value = null
        // A second call while a send is running only closes the dialog.
        if (isSendingEventLogsEmail) return
        isSendingEventLogsEmail = true
        eventLogsEmailResult = null
        viewModelScope.launch {
            // Success becomes a fixed message; a failure keeps its exception for the UI.
            eventLogsEmailResult = aboutRepository.ntepCertificate.emailEventLogs(email)
                .map { "Changelogs email sent successfully" }
            isSendingEventLogsEmail = false
        }
    }
    fun clearEventLogsEmailResult() { eventLogsEmailResult = null }
}
