/*
 * Installs a newer release described by UpdateInfo. download streams the release into a temp file
 * while feeding a SHA-256 digest. performUpdate then compares that digest with the expected hash
 * and runs the package installer. downloadAndInstall turns the stage callbacks into a bar value
 * and a byte-count text, and throws an IOException on failure. All callbacks run on an IO
 * dispatcher thread, and the temp file is deleted on every outcome, early returns included.
 */
package io.vless.client.update

import formatBytes
import io.github.aakira.napier.Napier
import io.vless.client.shared.update.UpdateInfo
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a release, checks its SHA-256 and installs it with `pkexec dpkg -i`.
 */
class DesktopUpdateManager {
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    /**
     * Runs the whole pipeline, reporting each stage; returns true once the installer succeeded.
     */
    suspend fun performUpdate(info: UpdateInfo, onProgress: (UpdateProgress) -> Unit): Boolean = withContext(Dispatchers.IO) {
        var file: File? = null
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The temp name ends with the URL's last path segment: for example,
            // .../vless-client-1.1.0-linux-amd64.deb gives the suffix
            // -vless-client-1.1.0-linux-amd64.deb.
            file = File.createTempFile("vless-client-update-", "-" + info.downloadUrl.substringAfterLast('/'))
            download(info.downloadUrl, file, digest, onProgress)
            onProgress(UpdateProgress.VerifyingHash)
            // Lowercase hex, two digits per byte; the comparison ignores case, so an uppercase
            // expected hash also matches.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(info.sha256, ignoreCase = true)) {
                onProgress(UpdateProgress.HashFailed("Контрольная сумма не совпадает: ожидалась ${info.sha256}, получена $actual"))
                return@withContext false
            }
            onProgress(UpdateProgress.HashVerified)
            onProgress(UpdateProgress.Installing)
            val process = ProcessBuilder("pkexec", "dpkg", "-i", file.absolutePath).redirectErrorStream(true).start()
            // Output is read to the end before waitFor, so a process that fills its pipe is not
            // left waiting for a reader.
            val output = process.inputStream.bufferedReader().readText().trim()
            val code = process.waitFor()
            if (code != 0) {
                onProgress(UpdateProgress.Error("Установка не удалась (код $code): $output"))
                return@withContext false
            }
            Napier.i("DesktopUpdateManager: installed ${info.latestVersion}")
            true
        } catch (e: Exception) {
            Napier.e("DesktopUpdateManager: update failed: ${e.message}", e)
            onProgress(UpdateProgress.Error(e.message ?: "Ошибка обновления"))
            false
        } finally {
            file?.delete()
        }
    }

    /**
     * Runs [performUpdate], passing the bar's value and a byte count text; a failed hash check or
     * any error is thrown with its message.
     */
    suspend fun downloadAndInstall(info: UpdateInfo, onProgress: (Float, String) -> Unit) {
        // Set by the callback, and the last HashFailed or Error message wins; performUpdate makes
        // its last callback before returning, so the value is final when checked.
        var failure: String? = null
        performUpdate(info) { progress ->
            when (progress) {
                is UpdateProgress.Downloading -> onProgress(
                    progress.progress,
                    "${formatBytes(progress.bytesDownloaded)} / ${formatBytes(progress.totalBytes)}"
                )
                is UpdateProgress.HashFailed -> failure = progress.message
                is UpdateProgress.Error -> failure = progress.message
                else -> {}
            }
        }
        // Every false result from performUpdate reports a HashFailed or Error first, so each
        // failure ends up here as a thrown message.
        failure?.let { throw IOException(it) }
    }

    private fun download(url: String, file: File, digest: MessageDigest, onProgress: (UpdateProgress) -> Unit) {
        val response = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofInputStream())
        // A non-200 response closes its body to free the connection and aborts before any file
        // content is written.
        if (response.statusCode() != 200) {
            response.body().close()
            throw IOException("Не удалось загрузить обновление (HTTP ${response.statusCode()})")
        }
        // This is -1 when the server sends no length; progress then stays 0 instead of being
        // divided by it.
        val total = response.headers().firstValueAsLong("Content-Length").orElse(-1)
        var done = 0L
        response.body().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Hashing each chunk as it is written makes the digest cover exactly the saved
                    // bytes without reading the file again; for example, 32 MiB of a 64 MiB file
                    // reports progress 0.5.
                    digest.update(buffer, 0, read)
                    done += read
                    onProgress(UpdateProgress.Downloading(if (total > 0) done.toFloat() / total else 0f, done, total))
                }
            }
        }
    }
}
