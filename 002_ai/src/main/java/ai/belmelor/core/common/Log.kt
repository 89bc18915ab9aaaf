/*
 * Sends each log call to the console through Napier, appends it as a timestamped line to a
 * per-session text file, and passes it to any registered listeners. startWriting opens a new file
 * named after the current epoch milliseconds, and stopWriting stops file writes. Both then launch
 * one background pass that holds a mutex while it scans the directory for other "log_*.txt" files.
 * The pass parses each file's lines back into LogEntry records, posts them as gzipped JSON to the
 * batch endpoint, and deletes files that upload or are past the retention window. Uploads need
 * init to have supplied an API service and user id, and happen only while no listener is
 * registered.
 */
package ai.belmelor.core.common

import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.HttpClient
import ai.belmelor.core.api.models.LogEntryRequest
import ai.belmelor.core.api.models.toLogEntryRequest
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.ListSerializer
import okio.Buffer
import okio.FileSystem
import okio.GzipSink
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

object Log {
    /**
     * Null means file writes are skipped. This path is also the one file the sealed-file pass
     * leaves alone.
     */
    var logFile: Path? = null
        private set
    /**
     * Null until the first startWriting; while null, processSealedLogFilesAsync does nothing.
     */
    private var baseDirPath: String? = null
    private var uploadScope: CoroutineScope? = null
    private var userIdProvider: (() -> String)? = null
    private var apiService: FortressApiService? = null
    
    /**
     * Kept so a new pass is not launched while the previous one is still active.
     */
    private var sealedUploadJob: Job? = null
    /**
     * Held for a whole pass, so two passes never work on the directory at the same time, even if
     * both get launched.
     */
    internal val sealedUploadMutex = Mutex()
    /**
     * Used when init was never called. SupervisorJob keeps one failed pass from cancelling later
     * ones.
     */
    private val fallbackScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    private const val TAG = "FileLogger"
    private const val LOG_BATCH_ENDPOINT = "/mobile_apps/logs/batch"
    /**
     * This one flag decides both whether the body is compressed and what encoding value goes with
     * the post.
     */
    private const val LOG_UPLOAD_USE_GZIP = true
    // how long to keep a sealed log file around before it's cleared, regardless of whether it could
    // be uploaded (which doesn't happen when no API service is registered, or the upload keeps failing).
    private val LOG_RETENTION: Duration = 7.days
    
    // Copied on write, so a listener added or removed on another thread never breaks a running notify.
    private val listeners = CopyOnWriteArrayList<(level: String, tag: String, message: String, throwable: Throwable?) -> Unit>()

    /**
     * Without this call, sealed files are never uploaded, only deleted once aged. The user id
     * provider is invoked once at the start of each pass, not here.
     */
    internal fun init(scope: CoroutineScope, apiService: FortressApiService, userId: () -> String) {
        this.uploadScope = scope
        this.apiService = apiService
        this.userIdProvider = userId
    }

    internal fun addListener(listener: (level: String, tag: String, message: String, throwable: Throwable?) -> Unit) {
        listeners.add(listener)
    }

    internal fun removeListener(listener: (level: String, tag: String, message: String, throwable: Throwable?) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * While this is true, processSealedLogFiles skips uploading.
     */
    internal fun hasListeners(): Boolean = listeners.isNotEmpty()

    private fun notifyListeners(level: String, tag: String, message: String, throwable: Throwable?) {
        // Listeners run synchronously on the logging thread, so an exception thrown by a listener
        // reaches the caller of d, i, w or e.
        listeners.forEach { it(level, tag, message, throwable) }
    }

    init {
        // Runs once, the first time the object is touched, so Napier output works even before
        // startWriting.
        Napier.base(DebugAntilog())
    }

    fun startWriting(baseDirPath: String) {
        this.baseDirPath = baseDirPath
        // Clearing the path before the pass starts means the previous session's file is no longer
        // current, so the pass treats it as sealed.
        this.logFile = null
        
        // Process sealed files async
        processSealedLogFilesAsync()
        
        // Start a new log file
        val timestampMs = Clock.System.now().toEpochMilliseconds()
        // With timestampMs 1234 this gives "<baseDirPath>/log_1234.txt", which parseLogFileDate
        // turns back into Instant 1234 ms.
        logFile = "${baseDirPath}/log_${timestampMs}.txt".toPath()
    }

    fun stopWriting() {
        // Keep baseDirPath so we can continue checking for sealed files
        logFile = null
        
        // Process sealed files async
        processSealedLogFilesAsync()
    }
    
    fun d(tag: String, message: String) {
        Napier.d(message, tag = tag)
        writeToFile("DEBUG", tag, message)
        notifyListeners("DEBUG", tag, message, null)
    }
    
    fun i(tag: String, message: String) {
        Napier.i(message, tag = tag)
        writeToFile("INFO", tag, message)
        notifyListeners("INFO", tag, message, null)
    }
    
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Napier.w(message, throwable, tag = tag)
        // The file gets the message with the flattened stack trace, while listeners get the raw
        // message and the throwable object.
        val fullMessage = formatMessageWithThrowable(message, throwable)
        writeToFile("WARN", tag, fullMessage)
        notifyListeners("WARN", tag, message, throwable)
    }
    
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Napier.e(message, throwable, tag = tag)
        val fullMessage = formatMessageWithThrowable(message, throwable)
        writeToFile("ERROR", tag, fullMessage)
        notifyListeners("ERROR", tag, message, throwable)
    }
    
    // Helper method to format messages with throwable information
    private fun formatMessageWithThrowable(message: String, throwable: Throwable?): String {
        // Flattening matters because readLogEntries treats each line as one entry. "boom" with a
        // trace "X: bad\n\tat a.b(C.kt:1)" becomes "boom | X: bad: at a.b(C.kt:1)".
        return if (throwable != null) {
            // Get a clean, single-line stack trace representation
            val stackTrace = throwable.stackTraceToString()
                .replace("\n", ": ")
                .replace("\t", "")
            "$message | $stackTrace"
        } else {
            message
        }
    }

    private fun writeToFile(level: String, tag: String, message: String) {
        // No file while stopped or before startWriting, so the entry goes only to the console and
        // listeners.
        val file = logFile ?: return
        
        try {
            // The ISO form with "T" replaced by a space starts the line with date and time as two
            // space-separated tokens, which parseLogLine splits on.
            val timestamp = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                .toString().replace("T", " ")
            val logEntry = "$timestamp [$level] $tag: $message\n"
            
            // Append to file using buffered processing
            val sink = FileSystem.SYSTEM.appendingSink(file).buffer()
            sink.use { bufferedSink ->
                bufferedSink.writeUtf8(logEntry)
            }
        } catch (e: Exception) {
            // Write errors are only reported to the console, so a failing disk never makes a
            // logging call throw.
            Napier.e("Failed to write log to file: ${e.message}", e, tag = "FileLogger")
        }
    }

    fun parseLogFileDate(file: Path): Instant? {
        // Names that are not all digits after trimming return null, and such files never count as
        // aged.
        val timestampStr = file.name.removePrefix("log_").removeSuffix(".txt")
        return timestampStr.toLongOrNull()?.let { Instant.fromEpochMilliseconds(it) }
    }

    private fun processSealedLogFilesAsync() {
        val dir = baseDirPath ?: return
        
        // Use provided scope or fallback
        val scope = uploadScope ?: fallbackScope
        
        // Skip if already running
        if (sealedUploadJob?.isActive == true) return
        
        sealedUploadJob = scope.launch {
            sealedUploadMutex.withLock {
                processSealedLogFiles(dir)
            }
        }
    }

    private suspend fun processSealedLogFiles(baseDirPath: String) {
        val logsDir = baseDirPath.toPath()
        if (!FileSystem.SYSTEM.exists(logsDir)) return

        // Read once when the pass starts, so a file that startWriting sets later in the pass is
        // not excluded.
        val current = logFile
        val cutoff = Clock.System.now() - LOG_RETENTION
        // Logs are only uploaded when nobody is listening to them locally
        val shouldUpload = !hasListeners()
        val api = apiService
        val userId = userIdProvider?.invoke()

        val sealedFiles = FileSystem.SYSTEM.list(logsDir).filter {
            it.name.startsWith("log_") && it.name.endsWith(".txt") && it != current
        }

        sealedFiles.forEach { file ->
            val createdAt = parseLogFileDate(file)
            // With a 7-day retention, a file stamped 8 days ago is aged. A file with no parseable
            // stamp is never aged and stays until an upload succeeds.
            val aged = createdAt != null && createdAt < cutoff
            try {
                // If any upload condition is missing, or the read fails, control falls through to
                // the age check. The file is then deleted only if aged.
                if (shouldUpload && api != null && userId != null) {
                    val entries = readLogEntries(file, userId)
                    if (entries != null) {
                        // A file with no usable lines is removed without an upload.
                        if (entries.isEmpty()) {
                            FileSystem.SYSTEM.delete(file)
                            return@forEach
                        }
                        val result = uploadLogEntries(api, entries)
                        if (result.isSuccess) {
                            FileSystem.SYSTEM.delete(file)
                            Napier.d("Uploaded and deleted sealed log file: ${file.name}", tag = TAG)
                            return@forEach
                        } else {
                            Napier.w("Failed to upload sealed log file ${file.name}: ${result.exceptionOrNull()?.message}", tag = TAG)
                        }
                    }
                }
                if (aged) {
                    FileSystem.SYSTEM.delete(file)
                    Napier.d("Deleted aged log file: ${file.name}", tag = TAG)
                }
            } catch (e: Exception) {
                Napier.w("Error processing sealed log file ${file.name}: ${e.message}", e, tag = TAG)
                // A failing file that is also aged is still removed. runCatching keeps a failed
                // delete from stopping the loop.
                if (aged) {
                    runCatching { FileSystem.SYSTEM.delete(file) }
                }
            }
        }
    }

    private suspend fun uploadLogEntries(apiService: FortressApiService, logList: List<LogEntry>): Result<String> {
        // An empty list reports success without any network call.
        if (logList.isEmpty()) return Result.success("")
        return try {
            val requests = logList.map { it.toLogEntryRequest() }
            val jsonBytes = HttpClient.json.encodeToString(
                ListSerializer(LogEntryRequest.serializer()), requests
            ).encodeToByteArray()
            val bodyBytes = if (LOG_UPLOAD_USE_GZIP) gzipBytes(jsonBytes) else jsonBytes
            // Both sizes are logged, so a bad compression ratio shows up in the console.
            Napier.d("Upload Log Lines: ${requests.size} events, ${jsonBytes.size}B json -> ${bodyBytes.size}B gzip" , tag = TAG)

            apiService.postBytes(
                LOG_BATCH_ENDPOINT,
                bodyBytes,
                String::class,
                "application/json",
                if (LOG_UPLOAD_USE_GZIP) "gzip" else null
            ).onSuccess { Napier.d("Uploaded Log Lines: $it", tag = TAG) }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Gzips [data] so it can be sent as a `Content-Encoding: gzip` HTTP body. */
    private fun gzipBytes(data: ByteArray): ByteArray {
        val output = Buffer()
        // use closes the GzipSink, which writes the gzip trailer into output. The bytes are read
        // only after that.
        GzipSink(output).buffer().use { it.write(data) }
        return output.readByteArray()
    }

    private fun readLogEntries(file: Path, userId: String): List<LogEntry>? {
        return try {
            val fileContent = FileSystem.SYSTEM.source(file).buffer()
                .use { it.readUtf8() }
            
            // Blank lines and lines parseLogLine rejects are dropped, so the list can be shorter
            // than the file.
            fileContent.lines()
                .filter { it.isNotBlank() }
                .mapNotNull { parseLogLine(it, userId) }
        } catch (e: Exception) {
            Napier.e("Error reading or parsing log file ${file.name}: ${e.message}", e, tag = "FileLogger")
            // Null, unlike an empty list, tells the caller the read failed, so the file is kept
            // rather than deleted.
            null
        }
    }

    private fun parseLogLine(line: String, userId: String): LogEntry? {
        return try {
            // date, time, [LEVEL] and the rest of the line as the message
            val parts = line.split(" ", limit = 4)
            if (parts.size >= 3) {
                // A bad timestamp yields 0 and the entry is still kept.
                val timestamp = convertToEpoch("${parts[0]} ${parts[1]}")
                // Brackets are stripped, so "[WARN]" becomes "WARN". A token without both brackets
                // is kept unchanged.
                val logLevel = parts[2].removeSurrounding("[", "]")
                val message = if (parts.size > 3) parts[3] else ""
                LogEntry(
                    timestamp,
                    logLevel,
                    message,
                    BelmelorConstants.App.VERSION_NAME,
                    BelmelorConstants.Device.ID,
                    userId
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Napier.w("Failed to parse log line: $line", tag = "FileLogger")
            null
        }
    }

    private fun convertToEpoch(timestampString: String): Long {
        return try {
            // Putting the "T" back reverses the replacement made in writeToFile, giving a string
            // LocalDateTime.parse accepts.
            val isoString = timestampString.replace(" ", "T")
            // Timestamps are written in the system default time zone
            LocalDateTime.parse(isoString).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        } catch (e: Exception){
            Napier.w("Failed to parse timestamp: $timestampString", e, tag = "FileLogger")
            // Zero keeps the line uploadable instead of dropping it.
            0L
        }
    }

}
