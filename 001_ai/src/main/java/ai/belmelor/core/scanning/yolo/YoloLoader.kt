/*
 * Resolves a TFLite detection model to a local file. It returns a cached copy when one exists.
 * Otherwise it builds the registered name, asks the registry for version metadata by alias or
 * version number, looks up the run's experiment id, and streams the artifact from the first
 * candidate URL that answers. resolveModelPath drives this sequence on the IO dispatcher, while
 * each other method either makes one blocking HTTP call or builds a string. JSON responses are
 * read with regular expressions instead of a parser, so only the first occurrence of a key counts.
 */
package ai.belmelor.core.scanning.yolo

import ai.belmelor.core.common.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads YOLO TFLite models from Databricks Unity Catalog. */
object YoloLoader {
    private const val TAG = "YoloLoader"
    /**
     * Catalog.schema used when the MLFLOW_MODEL_PREFIX environment variable is unset;
     * resolveUcPrefix requires exactly two non-empty parts.
     */
    private const val DEFAULT_UC_PREFIX = "workspace.belmelor"
    /**
     * Alias requested when neither tag nor version is given.
     */
    private const val DEFAULT_ALIAS = "production"
    private const val SLUG = "handling-unit"

    /**
     * All network and file work runs on Dispatchers.IO, so callers may invoke this from any
     * coroutine context; passing both tag and version fails with IllegalArgumentException from
     * fetchModelVersionInfo.
     */
    suspend fun resolveModelPath(
        slug: String = SLUG,
        tag: String? = null,
        version: Int? = null,
        modelGroup: String? = null,
    ): File = withContext(Dispatchers.IO) {
        // Check cache first
        YoloModelFiles.findCachedModel(slug)?.let {
            Log.d(TAG, "Using cached model: ${it.absolutePath}")
            return@withContext it
        }

        val registeredName = normalizeRegisteredName(slug, modelGroup)
        Log.d(TAG, "Resolved registered name: $registeredName")

        val host = "model-registry.example".trim()
            .removePrefix("https://")
            .removePrefix("http://")
        val token = "<DATABRICKS_TOKEN>".trim()

        val modelInfo = fetchModelVersionInfo(host, token, registeredName, tag, version)
        Log.d(TAG, "Resolved version: ${modelInfo.version}, modelId: ${modelInfo.modelId}, runId: ${modelInfo.runId}")

        var experimentId: String? = null
        // Without a run id no experiment id is fetched, which later removes the LoggedModels
        // file-path candidates from the download list.
        if (modelInfo.runId != null) {
            experimentId = fetchExperimentId(host, token, modelInfo.runId)
        }
        Log.d(TAG, "Resolved experimentId: $experimentId")

        // With the default slug and version 3, the target becomes handling-unit-v3.tflite inside
        // modelsDir.
        val cacheKey = cacheKeyFor(modelInfo.version)
        val modelsDir = YoloModelFiles.modelsDir
        // The directory must exist before FileOutputStream opens the target file.
        modelsDir.mkdirs()
        
        val targetFile = File(modelsDir, "$slug-$cacheKey.tflite")
        
        // Throws IllegalStateException when no candidate succeeds, so the path below is returned
        // only after a non-empty download.
        downloadModelArtifact(host, token, experimentId, modelInfo.modelId, modelInfo.runId, targetFile)

        Log.d(TAG, "Cached model at: ${targetFile.absolutePath}")
        targetFile
    }

    /**
     * sourcePath is required by the parser; runId and modelId stay null when the response lacks
     * them.
     */
    internal data class ModelVersionInfo(val version: Long, val sourcePath: String, val runId: String?, val modelId: String?)

    internal fun fetchModelVersionInfo(
        host: String, token: String, registeredName: String, tag: String?, version: Int?
    ): ModelVersionInfo {
        require(tag == null || version == null) { "Specify tag or version, not both" }
        
        /**
         * An explicit version selects the versions endpoint; otherwise the tag or the default
         * alias selects the aliases endpoint.
         */
        val apiUrl = if (version != null) {
            "https://$host/api/2.1/unity-catalog/models/$registeredName/versions/$version"
        } else {
            val alias = tag ?: DEFAULT_ALIAS
            "https://$host/api/2.1/unity-catalog/models/$registeredName/aliases/$alias"
        }

        Log.d(TAG, "Fetching model version info from: $apiUrl")
        val url = URL(apiUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")

        /**
         * Any status other than 200 aborts resolution and carries the error body, when there is
         * one, in the message.
         */
        if (connection.responseCode != 200) {
            val errorStream = connection.errorStream?.bufferedReader()?.use { it.readText() }
            throw IllegalStateException("Failed to fetch model version info (HTTP ${connection.responseCode}): $errorStream")
        }

        val responseJson = connection.inputStream.bufferedReader().use { it.readText() }
        
        // Minimal regex-based JSON field extraction
        val versionNum = extractJsonNumber(responseJson, "version") 
            ?: extractJsonNumber(responseJson, "version_num")
            ?: version?.toLong() 
            ?: 1L

        val sourcePath = extractJsonString(responseJson, "source") 
            ?: throw IllegalStateException("No source artifact URI found in Databricks response")

        val runId = extractJsonString(responseJson, "run_id")
        
        /**
         * For example, source "models:/m-42/" gives modelId "m-42"; any other scheme leaves
         * modelId null.
         */
        val modelId = if (sourcePath.startsWith("models:/")) {
            sourcePath.removePrefix("models:/").trim('/')
        } else {
            null
        }

        return ModelVersionInfo(versionNum, sourcePath, runId, modelId)
    }

    /**
     * Failures of any kind, including non-200 responses, yield null instead of throwing, so
     * resolution continues with fewer candidates.
     */
    internal fun fetchExperimentId(host: String, token: String, runId: String): String? {
        return try {
            val apiUrl = "https://$host/api/2.0/mlflow/runs/get?run_id=$runId"
            val url = URL(apiUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode == 200) {
                val responseJson = connection.inputStream.bufferedReader().use { it.readText() }
                extractJsonString(responseJson, "experiment_id")
            } else null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch run experiment_id: ${e.message}")
            null
        }
    }

    internal fun downloadModelArtifact(
        host: String, token: String, experimentId: String?, modelId: String?, runId: String?, targetFile: File
    ): File {
        // The list is tried in insertion order. With all three ids present it holds 42 URLs: 12
        // LoggedModels file paths, 18 run-based paths and 12 logged-model paths. Within each pair
        // or triple, the filename loop is outer, so best_fp16 variants come before best_fp32 and
        // the rest.
        val candidateUrls = mutableListOf<String>()

        val commonNames = listOf("best_fp16.tflite", "best_fp32.tflite", "best_int8.tflite", "best.tflite", "handling-unit-detection.tflite", "model.tflite")

        if (experimentId != null && modelId != null) {
            for (name in commonNames) {
                candidateUrls.add("https://$host/api/2.0/fs/files/WorkspaceInternal/Mlflow/Artifacts/$experimentId/LoggedModels/$modelId/artifacts/artifacts/$name")
                candidateUrls.add("https://$host/api/2.0/fs/files/WorkspaceInternal/Mlflow/Artifacts/$experimentId/LoggedModels/$modelId/artifacts/$name")
            }
        }
        
        if (runId != null) {
            for (name in commonNames) {
                candidateUrls.add("https://$host/api/2.0/mlflow/artifacts/download?run_id=$runId&path=artifacts/artifacts/$name")
                candidateUrls.add("https://$host/api/2.0/mlflow/artifacts/download?run_id=$runId&path=artifacts/$name")
                candidateUrls.add("https://$host/api/2.0/mlflow/artifacts/download?run_id=$runId&path=$name")
            }
        }

        if (modelId != null) {
            for (name in commonNames) {
                candidateUrls.add("https://$host/api/2.0/mlflow/artifacts/download?logged_model_id=$modelId&path=artifacts/artifacts/$name")
                candidateUrls.add("https://$host/api/2.0/mlflow/artifacts/download?logged_model_id=$modelId&path=artifacts/$name")
            }
        }

        // The first candidate that yields a non-empty file wins; later candidates are never
        // requested.
        for (urlStr in candidateUrls) {
            if (downloadDirectStream(urlStr, token, targetFile)) {
                return targetFile
            }
        }

        throw IllegalStateException("Failed to download model artifact from candidate endpoints")
    }

    /**
     * Returns true only for HTTP 200 with a non-empty body written. An empty result or any
     * exception deletes outputFile so the next candidate starts clean.
     */
    private fun downloadDirectStream(apiUrl: String, token: String, outputFile: File): Boolean {
        return try {
            Log.d(TAG, "Attempting stream download from: $apiUrl")
            val url = URL(apiUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            
            if (connection.responseCode == 200) {
                connection.inputStream.use { inputStream ->
                    FileOutputStream(outputFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                if (outputFile.length() > 0) {
                    Log.d(TAG, "Download succeeded: ${outputFile.length()} bytes")
                    true
                } else {
                    outputFile.delete()
                    false
                }
            } else {
                Log.w(TAG, "Download HTTP ${connection.responseCode} from: $apiUrl")
                // Releases the failed connection before the caller moves on to the next candidate
                // URL.
                connection.errorStream?.close()
                connection.disconnect()
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error downloading from $apiUrl: ${e.message}")
            outputFile.delete()
            false
        }
    }

    /**
     * Whitespace and outer dots are trimmed first. A single part gets the catalog.schema prefix,
     * so "handling-unit" becomes "workspace.belmelor.handling-unit". Three or more parts pass
     * through unchanged, and exactly two are rejected.
     */
    internal fun normalizeRegisteredName(raw: String, modelGroup: String?): String {
        val trimmed = raw.trim().trim('.')
        val parts = trimmed.split('.')
        return when {
            parts.size >= 3 -> trimmed
            parts.size == 1 -> registeredModelName(parts[0], modelGroup)
            else -> throw IllegalArgumentException(
                "Model name must be a slug (e.g. $SLUG) or full catalog.schema.slug (got $raw)"
            )
        }
    }

    private fun registeredModelName(slug: String, modelGroup: String?): String {
        val prefix = resolveUcPrefix(modelGroup)
        return "$prefix.$slug"
    }

    private fun resolveUcPrefix(modelGroup: String?): String {
        // modelGroup replaces only the schema part. For example, modelGroup "vision" with the
        // default prefix gives "workspace.vision".
        val raw = System.getenv("MLFLOW_MODEL_PREFIX") ?: DEFAULT_UC_PREFIX
        val parts = raw.trim('.').split('.')
        require(parts.size == 2 && parts.all { it.isNotEmpty() }) {
            "UC prefix must be catalog.schema (got $raw)"
        }
        val catalog = parts[0]
        val schema = (modelGroup ?: parts[1]).trim()
        require(schema.isNotEmpty()) { "UC schema must not be empty" }
        return "$catalog.$schema"
    }

    /**
     * The key depends only on the version number, so two aliases resolving to the same version
     * share one file name.
     */
    internal fun cacheKeyFor(versionNum: Long): String =
        "v$versionNum"

    private fun extractJsonString(json: String, key: String): String? {
        // The key is inserted into the pattern unescaped. The value must be a non-empty string
        // without quote characters, and the first match anywhere in the text is taken, including
        // inside nested objects.
        val regex = Regex("\"$key\"\\s*:\\s*\"([^\"]+)\"")
        val match = regex.find(json) ?: return null
        return match.groupValues[1]
    }

    private fun extractJsonNumber(json: String, key: String): Long? {
        // toLongOrNull returns null for digit runs beyond Long.MAX_VALUE, which lets the caller
        // fall through to its next source.
        val regex = Regex("\"$key\"\\s*:\\s*(\\d+)")
        val match = regex.find(json) ?: return null
        return match.groupValues[1].toLongOrNull()
    }
}
