package ai.belmelor.core.api.models

import ai.belmelor.core.common.Log

/**
 * Represents API version information grouped by application types.
 *
 * This data class can parse compact JSON strings containing version information.
 *
 * Compact JSON format:
 *   {"SCAN_API":{"appName":"...","metrological":false,"version":"..."},
 *    "DIMENSIONING_PIPELINE":{"appName":"...","metrological":false,"version":"..."}}
 *
 * Supported app types:
 * - SCAN_API: Belmelor Scan API
 * - DIMENSIONING_PIPELINE: Belmelor Scan Dimensioning Pipeline
 */
data class ApiVersioning(
    val versions: Map<VersionType, VersionInfo>
) {
    /**
     * Individual version information for an application.
     *
     * @property appName Internal application name
     * @property metrological Metrological flag
     * @property version Version string
     */
    data class VersionInfo(
        val appName: String,
        val metrological: Boolean,
        val version: String
    )

    /**
     * Version types for different application services.
     *
     * @property displayName Human-readable name
     */
    enum class VersionType(val displayName: String) {
        DIMENSIONING_PIPELINE("Belmelor Scan Dimensioning Pipeline"),
        SCAN_API("Belmelor Scan API")
    }

    /**
     * Convenience getter for Dimensioning Pipeline version.
     */
    val dimensioningPipelineVersion: String?
        get() = versions[VersionType.DIMENSIONING_PIPELINE]?.version

    /**
     * Convenience getter for Scan API version.
     */
    val scanApiVersion: String?
        get() = versions[VersionType.SCAN_API]?.version

    /**
     * Serialize to compact JSON string.
     *
     * @return Compact JSON string
     */
    override fun toString(): String = buildString {
        append("{")
        append(versions.entries.joinToString(",") { (serviceType, info) ->
            """"${serviceType.name}":{"appName":"${info.appName.escapeJson()}","metrological":${info.metrological},"version":"${info.version.escapeJson()}"}"""
        })
        append("}")
    }

    companion object {
        /**
         * Parse a JSON string into [ApiVersioning] object.
         *
         * @param jsonString Compact JSON string to parse
         * @return [ApiVersioning] object if parsing succeeds, null otherwise
         */
        fun parse(jsonString: String?): ApiVersioning? {
            // Null or blank input returns null without logging.
            if (jsonString.isNullOrBlank()) return null
            return try {
                val versions = mutableMapOf<VersionType, VersionInfo>()

                // Parse service types: {"SCAN_API":{...},"DIMENSIONING_PIPELINE":{...}}
                val servicePattern = """"(\w+)":\s*\{([^}]+)\}""".toRegex()
                // Each service body ends at its first '}', so a body must hold no nested objects.
                // The outer object never matches because its brace is not preceded by a quoted
                // key.
                servicePattern.findAll(jsonString).forEach { serviceMatch ->
                    val serviceName = serviceMatch.groupValues[1]
                    val serviceContent = serviceMatch.groupValues[2]

                    // An unrecognised service name is skipped, so the known entries are still
                    // returned.
                    val serviceType = VersionType.values().firstOrNull { it.name == serviceName }
                        ?: return@forEach
                    val versionInfo = parseAppDetail(serviceContent)
                    // If a service name appears twice, the later entry replaces the earlier one.
                    versions[serviceType] = versionInfo
                }

                // Input with no matching service block gives null, never an empty ApiVersioning.
                if (versions.isEmpty()) null else ApiVersioning(versions)
            } catch (e: Exception) {
                Log.e("ApiVersions", "Parsing failed: ${e.message}")
                null
            }
        }

        private fun parseAppDetail(json: String): VersionInfo {
            // A missing appName or version field yields an empty string instead of failing the
            // parse.
            val appName = """"appName":"([^"]*)"""".toRegex()
                .find(json)?.groupValues?.get(1)?.let { it.unescapeJson() } ?: ""
            // Only a literal true gives true; a missing or malformed flag reads as false.
            val metrological = """"metrological":\s*(true|false)""".toRegex()
                .find(json)?.groupValues?.get(1) == "true"
            val version = """"version":"([^"]*)"""".toRegex()
                .find(json)?.groupValues?.get(1)?.let { it.unescapeJson() } ?: ""

            return VersionInfo(
                appName = appName,
                metrological = metrological,
                version = version
            )
        }
    }
}
