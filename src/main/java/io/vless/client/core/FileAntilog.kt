/*
 * Appends each Napier log record to the file as one timestamped line, using tag "App" when none is
 * given and an empty message when LogSanitizer returns null, followed by the throwable's stack
 * trace if there is one. The constructor creates the parent directory once. Each call opens the
 * file in append mode and closes it again, so nothing stays open between records.
 */
package io.vless.client.core

import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel
import io.vless.client.utils.LogSanitizer
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * FileAntilog captures Napier logs and appends them to a file.
 */
class FileAntilog(private val logFile: File) : Antilog() {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    init {
        logFile.parentFile?.mkdirs()
    }

    override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        // SimpleDateFormat is not thread-safe, and Napier logs from any thread
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
        val safeTag = tag ?: "App"
        val safeMessage = LogSanitizer.sanitize(message) ?: ""
        
        val logLine = buildString {
            append("$timestamp [${priority.name}] $safeTag: $safeMessage")
            if (throwable != null) {
                append("\n")
                append(throwable.stackTraceToString())
            }
            append("\n")
        }

        try {
            // Opening a new writer for each record puts the line in the file before performLog
            // returns, but a failed write loses that record and is only reported on standard
            // error.
            FileWriter(logFile, true).use { writer -> writer.write(logLine) }
        } catch (e: Exception) {
            System.err.println("Failed to write to log file: ${e.message}")
        }
    }
}
