/*
 * Implements the about repository over an event-log service, building the certificate once from
 * fixed values and the service's log flow. Construction launches both refreshes concurrently on a
 * background scope, so readers may see earlier values until they finish.
 */
package ai.belmelor.core.about

import ai.belmelor.core.about.AboutRepository.Companion.TAG
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Log
import ai.belmelor.core.ntep.DisplayMetrics
import ai.belmelor.core.ntep.EventLogsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AboutRepositoryImpl(
    private val changelogsApiService: EventLogsService
) : AboutRepository {

    override val version = BelmelorConstants.App.VERSION_NAME

    /**
     * SupervisorJob keeps a failure in one launched refresh from cancelling the other.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Constructor arguments are evaluated once, so precisionSummary keeps the summary read here
     * even after refreshPrecision changes DisplayMetrics.
     */
    override val ntepCertificate: AboutRepository.NtepCertificate =
        object : AboutRepository.NtepCertificate(
            certificationNumber = "26-049",
            model = BelmelorConstants.App.APP_NAME,
            lengthD = DisplayMetrics.d,
            widthD = DisplayMetrics.d,
            heightD = DisplayMetrics.d,
            temperatureRange = IntRange(0, 35),
            precisionSummary = DisplayMetrics.precisionRangesSummary,
            eventLogs = changelogsApiService.logs
        ) {
            override suspend fun refreshPrecision() {
                Log.d(TAG, "Fetching change log precision values")
                try {
                    // getOrThrow turns a failed Result into an exception for the catch below; on
                    // success the three params become Floats for setNtepMetrics.
                    changelogsApiService.loadCurrentParams().getOrThrow()
                        .let { DisplayMetrics.setNtepMetrics(it.span_min.toFloat(), it.span_max.toFloat(), it.division_value.toFloat()) }
                } catch (e: Exception) {
                    Log.d(TAG, "Failed to fetch change log precision values: ${e.message}")
                }
            }
            override suspend fun refreshEventLogs() {
                Log.d(TAG, "Fetching change log params")
                try {
                    // The loaded value is discarded, and failures are only logged, never reported
                    // to the caller.
                    changelogsApiService.loadLogs().getOrThrow()
                } catch (e: Exception) {
                    Log.d(TAG, "Failed to fetch changelog params: ${e.message}")
                }
            }
            override suspend fun emailEventLogs(recipient: String): Result<Boolean> {
                Log.d(TAG, "Sending NTEP event logs to email $recipient")
                // Unlike the refreshes, failures return in the Result; success maps to true.
                return changelogsApiService.sendEventLogsEmail(recipient)
                    .map { true }
            }
        }

    /**
     * Runs after ntepCertificate is assigned, because initializers execute in declaration order.
     */
    init {
        repositoryScope.launch {
            ntepCertificate.refreshEventLogs()
        }
        repositoryScope.launch {
            ntepCertificate.refreshPrecision()
        }
    }

}
