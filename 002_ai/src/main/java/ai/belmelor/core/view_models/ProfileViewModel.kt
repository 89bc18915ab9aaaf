/*
 * Loads and exposes the data a profile screen shows. Construction starts two coroutines in
 * viewModelScope. One fetches the user profile and then the organization, moving profileState from
 * Loading to Success or Error. The other mirrors the shipments flow into two counters. Profile and
 * organization values are read straight from the repositories' cached flows, and the fetch results
 * are discarded except for their failures, which are reported both in profileState and in a
 * separate error flow that clearError empties.
 */
package ai.belmelor.core.view_models

import ai.belmelor.core.auth.AuthRepository
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.organization.models.Organization
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.profile.UserProfile
import ai.belmelor.core.shipments.ShipmentsRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileViewModel(
    private val profileRepository: ProfileRepository,
    private val organizationRepository: OrganizationRepository,
    private val authRepository: AuthRepository,
    private val shipmentsRepository: ShipmentsRepository
) : ViewModel() {

    /**
     * Starts at Loading, so collectors see loading before the launched fetch sets it again.
     */
    private val _profileState = MutableStateFlow<ProfileState>(ProfileState.Loading)
    val profileState: StateFlow<ProfileState> = _profileState.asStateFlow()

    /**
     * This class never writes it; it shows whatever the repository's cached flow holds.
     */
    val userProfile: StateFlow<UserProfile?> = profileRepository.cachedUserProfile

    val organization: StateFlow<Organization?> = organizationRepository.cachedOrganization

    // On-device scans
    private val _onDeviceScansCount = MutableStateFlow(0)
    val onDeviceScansCount: StateFlow<Int> = _onDeviceScansCount.asStateFlow()

    // Cloud scans and shipments (observe shipments data)
    private val _cloudScansCount = MutableStateFlow(0)
    val cloudScansCount: StateFlow<Int> = _cloudScansCount.asStateFlow()

    private val _cloudShipmentsCount = MutableStateFlow(0)
    val cloudShipmentsCount: StateFlow<Int> = _cloudShipmentsCount.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadProfileData()
        observeShipmentsData()
    }

    private fun observeShipmentsData() {
        // Observe shipments Flow from repository
        viewModelScope.launch {
            // Collects until viewModelScope is cancelled; with 3 shipments, both counts become 3.
            shipmentsRepository.shipments.collect { shipments ->
                _cloudShipmentsCount.value = shipments.size
                // Each shipment is counted as a cloud scan
                _cloudScansCount.value = shipments.size
            }
        }
    }

    private fun loadProfileData() {
        viewModelScope.launch {
            _profileState.value = ProfileState.Loading

            // The organization fetch runs only if the profile fetch succeeded, because getOrThrow
            // turns a failed result into the exception caught below.
            try {
                // Load user profile; a failed result is rethrown
                profileRepository.fetchUserProfile(true).getOrThrow()

                // Load organization; a failed result is rethrown
                organizationRepository.fetchOrganization(true).getOrThrow()

                _profileState.value = ProfileState.Success

            } catch (exception: Exception) {
                // A null exception message falls back to the same default text in both flows.
                _error.value = exception.message ?: "Failed to load profile data"
                _profileState.value = ProfileState.Error(exception.message ?: "Failed to load profile data")
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Runs in viewModelScope, and this class updates none of its own state afterwards.
            authRepository.signOut()
        }
    }

    fun clearError() {
        // Only the error flow is reset; profileState keeps its Error value.
        _error.value = null
    }
}
