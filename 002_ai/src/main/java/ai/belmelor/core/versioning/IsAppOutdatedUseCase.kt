/*
 * Exposes a flow that emits Loading, then either the outcome of comparing the app's version name
 * with the fetched Android minimum, or an Error.
 */
package ai.belmelor.core.versioning

import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

open class IsAppOutdatedUseCase(
    private val appVersioningRepository: AppVersioningRepository,
) {

    operator fun invoke(): Flow<Resource<String?>> = flow {
        try {
            emit(Resource.Loading())

            // getOrThrow turns a repository failure into an exception for the catch below, and the
            // android entry destructures into the minimum version and update URL.
            val (minimumAppVersion, updateUrl) = appVersioningRepository
                .fetchMinimumApiVersions()
                .getOrThrow()
                .android

            val outdatedUrl = updateUrlIfBelowMinimumVersion(
                BelmelorConstants.App.VERSION_NAME,
                minimumAppVersion,
                updateUrl,
            )
            emit(Resource.Success(outdatedUrl))
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            val message = e.message ?: "Couldn't reach server. Check your internet connection."
            emit(Resource.Error(message))
        }
    }

    companion object {
        const val TAG = "IsAppOutdatedUseCase"
    }
}
