/*
 * Logs messages to the console through Napier and, once rotateLogFile has chosen a file, appends
 * each one as a single timestamped line to it. The d, i, w and e methods all pass through
 * writeToFile. deleteLogFiles prunes files by the epoch milliseconds in their names, and
 * toLogEntries splits the current file's lines back into LogEntry objects.
 */
package ai.belmelor.core.common

import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.use

object Log {
    /**
     * Null until rotateLogFile sets it; while null, writeToFile skips the disk and toLogEntries
     * returns null.
     */
    var logFile: Path? = null
        private set

    private const val TAG = "FileLogger"

    // Initialize Napier with a debug logger
    init {
        Napier.base(DebugAntilog())
    }

    /**
     * The default is evaluated on each call, so each rotation gets a fresh name: base dir /logs at
     * millis 1000 gives /logs/log_1000.txt. Passing null clears logFile and stops file writes.
     */
    fun rotateLogFile(
        baseDirPath: String,
        fileName: String? = "log_${Clock.System.now().toEpochMilliseconds()}",
    ) {
        logFile = fileName?.let { "$baseDirPath/$fileName.txt".toPath() }
    }

    // Log debug message to both Napier and file
    fun d(tag: String, message: String) {
        Napier.d(message, tag = tag)
        writeToFile("DEBUG", tag, message)
    }

    // Log info message to both Napier and file
    fun i(tag: String, message: String) {
        Napier.i(message, tag = tag)
        writeToFile("INFO", tag, message)
    }

    // Log warning message to both Napier and file
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Napier.w(message, throwable, tag = tag)
        val fullMessage = formatMessageWithThrowable(message, throwable)
        writeToFile("WARN", tag, fullMessage)
    }

    // Log error message to both Napier and file
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Napier.e(message, throwable, tag = tag)
        val fullMessage = formatMessageWithThrowable(message, throwable)
        writeToFile("ERROR", tag, fullMessage)
    }

    /**
     * Flattens the stack trace (newlines become ': ', tabs are dropped) so every file entry stays
     * on one line, as parseLogLine expects.
     */
    private fun formatMessageWithThrowable(
        message: String,
        throwable: Throwable?,
    ): String =
        if (throwable == null) {
            message
        } else {
            "$message | ${throwable.stackTraceToString().replace("\n", ": ").replace("\t", "")}"
        }

    // Write log message to file
    private fun writeToFile(level: String, tag: String, message: String) {
        val file = logFile ?: return
        try {
            // Replacing the ISO 'T' with a space makes date and time the first two space-separated
            // fields, which parseLogLine and convertToEpoch rely on.
            val timestamp = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).toString().replace("T", " ")
            val logEntry = "$timestamp [$level] $tag: $message\n"

            // The file is reopened for each entry, so no handle stays open between calls.
            FileSystem.SYSTEM.appendingSink(file).buffer().use { bufferedSink ->
                bufferedSink.writeUtf8(logEntry)
            }
        } catch (e: Exception) {
            // Use Napier directly to avoid recursion
            Napier.e("Failed to write log to file: ${e.message}", e, tag = TAG)
        }
    }

    /**
     * Deletes log_<millis>.txt files older than the cutoff; a failure on one file is logged and
     * the loop continues. Names with a non-numeric middle parse to null and are kept.
     */
    fun deleteLogFiles(baseDirPath: String, before: Instant) {
        try {
            val logsDir = baseDirPath.toPath()
            if (!FileSystem.SYSTEM.exists(logsDir)) return

            FileSystem.SYSTEM.list(logsDir).forEach { file ->
                if (file.name.startsWith("log_") && file.name.endsWith(".txt")) {
                    try {
                        val fileCreationDate = parseLogFileDate(file)
                        if (fileCreationDate != null && fileCreationDate < before) {
                            FileSystem.SYSTEM.delete(file)
                            d(TAG, "Deleted old log file: ${file.name}")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Error processing log file ${file.name}", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting log files", e)
        }
    }

    /**
     * The time comes from the file name, not file metadata: log_1000.txt gives 1000 ms after the
     * epoch.
     */
    fun parseLogFileDate(file: Path): Instant? {
        val timestampStr = file.name
            .removePrefix("log_")
            .removeSuffix(".txt")
        return timestampStr.toLongOrNull()?.let { Instant.fromEpochMilliseconds(it) }
    }

    /**
     * Reads the whole current file into memory; a null logFile or a read error is caught and
     * yields null.
     */
    internal fun toLogEntries(userId: String, deviceId: String): List<LogEntry>? {
        return try {
            val fileContent = FileSystem.SYSTEM.source(logFile ?: throw IllegalArgumentException("logFile is null")).buffer().use { bufferedSource ->
                bufferedSource.readUtf8()
            }

            fileContent.lines()
                .filter { it.isNotBlank() }
                .mapNotNull { parseLogLine(it, deviceId, userId) }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading or parsing log file: ${e.message}")
            null
        }
    }

    private fun parseLogLine(line: String, deviceId: String, userId: String): LogEntry? {
        return try {
            // Date, time, level and the rest of the line
            val parts = line.split(" ", limit = 4)
            // Needs at least date, time and level; limit 4 leaves 'tag: message' whole as the
            // fourth part, so the tag stays inside message.
            if (parts.size >= 3) {
                val timestampString = "${parts[0]} ${parts[1]}"
                val timestamp = convertToEpoch(timestampString)
                val logLevel = parts[2].removeSurrounding("[", "]")
                val message = if (parts.size > 3) parts[3] else ""
                // You might want to get the app version from a const file or build config
                val appVersion = "0.1.0" // Replace with actual app version

                LogEntry(
                    timestamp = timestamp,
                    log_level = logLevel,
                    message = message,
                    appVersion = appVersion,
                    deviceId = deviceId,
                    userId = userId
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse log line: $line")
            null
        }
    }

    /**
     * Reads the written timestamp back in the current system zone, the same zone used when
     * writing; an unparsable value gives 0 instead of dropping the line.
     */
    private fun convertToEpoch(timestampString: String): Long {
        return try {
            // Assuming the timestamp format is "yyyy-MM-dd HH:mm:ss.SSS"
            // Replace space with 'T' to match ISO 8601 format
            val isoString = timestampString.replace(" ", "T")
            // Parse the ISO string as a LocalDateTime
            val localDateTime = LocalDateTime.parse(isoString)

            // Convert to Instant using the system's default timezone
            // Then get the epoch milliseconds
            localDateTime.toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        } catch (e: Exception) {
            // Napier is called directly, so this warning goes to the console but not to the file.
            Napier.w("Failed to parse timestamp: $timestampString", e, tag = TAG)
            0L // Return 0 if parsing fails
        }
    }
}
