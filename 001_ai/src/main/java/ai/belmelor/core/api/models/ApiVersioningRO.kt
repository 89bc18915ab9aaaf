/*
 * Models a JSON object whose keys are the app names fixed by the enum's serial names and whose
 * values hold each app's name, metrological flag and version. The companion's shared Json and map
 * serializer are used both by parse, which builds an instance from raw text, and by toString,
 * which writes the map back out. toApiVersioning converts the entries into the ApiVersioning
 * model.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.common.Log
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.json.Json

@Serializable
data class ApiVersioningRO(
    val versions: Map<VersionTypeRO, VersionInfoRO>
) {
    @Serializable
    data class VersionInfoRO(
        val app_name: String,
        val metrological: Boolean,
        val version: String
    )

    @Serializable
    enum class VersionTypeRO(val value: String) {
        @SerialName("Belmelor Scan Dimensioning Pipeline")
        DIMENSIONING_PIPELINE("Belmelor Scan Dimensioning Pipeline"),
        @SerialName("Belmelor Scan API")
        SCAN_API("Belmelor Scan API")
    }

    /**
     * Returns null when the map has no entry for that key.
     */
    fun getDimensioningPipelineVersion(): String? =
        versions[VersionTypeRO.DIMENSIONING_PIPELINE]?.version

    fun getScanApiVersion(): String? =
        versions[VersionTypeRO.SCAN_API]?.version

    override fun toString(): String {
        // Emits only the map as pretty-printed JSON, not an object wrapped in a "versions" field.
        return json.encodeToString(mapSerializer, versions)
    }

    fun toApiVersioning(): ApiVersioning {
        return ApiVersioning(
            versions = versions.mapKeys { (versionType, _) ->
                when (versionType) {
                    // This when is exhaustive, so a new enum constant will not compile until it is
                    // mapped here.
                    VersionTypeRO.DIMENSIONING_PIPELINE -> ApiVersioning.VersionType.DIMENSIONING_PIPELINE
                    VersionTypeRO.SCAN_API -> ApiVersioning.VersionType.SCAN_API
                }
            }.mapValues { (_, versionInfo) ->
                ApiVersioning.VersionInfo(
                    appName = versionInfo.app_name,
                    metrological = versionInfo.metrological,
                    version = versionInfo.version
                )
            }
        )
    }

    companion object {
        private val json = Json {
            prettyPrint = true
            // Extra fields inside an entry are skipped, but an unrecognised top-level key fails
            // enum decoding and reaches the catch in parse.
            ignoreUnknownKeys = true
        }

        private val mapSerializer = MapSerializer(VersionTypeRO.serializer(), VersionInfoRO.serializer())

        /**
         * Null input and any decoding exception both yield null; only the exception is logged.
         */
        fun parse(apiString: String?): ApiVersioningRO? {
            return try {
                if (apiString == null) {
                    return null
                }
                // The input must be the bare map object, keyed by the exact serial-name strings.
                val versions = json.decodeFromString(mapSerializer, apiString)
                ApiVersioningRO(versions)
            } catch (e: Exception) {
                Log.e("ApiVersions", "Parsing failed: ${e.message}")
                null
            }
        }
    }
}
