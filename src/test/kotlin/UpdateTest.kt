/*
 * These tests exercise the update path against TestBackend. The view model's manual check finds a
 * release placed in the backend's releases directory. DesktopUpdateManager then downloads it,
 * checks its hash and tries to install it, reporting each stage through a callback. The second
 * test calls downloadAndInstall directly, and a wrong hash and an HTTP error both surface as an
 * IOException with a message.
 */
import io.vless.client.shared.update.UpdateInfo
import io.vless.client.ui.viewmodel.UpdateCheckStatus
import io.vless.client.update.DesktopUpdateManager
import io.vless.client.update.UpdateProgress
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UpdateTest {
    @Test
    fun `a newer release is found, downloaded, verified and handed to the installer`() {
        TestBackend().use { backend ->
            val arch = System.getProperty("os.arch")
            // The name carries this JVM's os.arch, the same arch later passed to the check, so the
            // backend has a matching file. Its 13-byte text is the size totalBytes must equal.
            val release = File(backend.releases, "vless-client-1.1.0-linux-$arch.deb").apply { writeText("release 1.1.0") }
            backend.signIn()
            val viewModel = TestApp(backend.repository()).viewModel

            viewModel.checkUpdatesManual("linux", arch, "1.0.0")
            // The safe cast yields null for every other status.
            val info = eventually { viewModel.updateCheckStatus.value as? UpdateCheckStatus.UpdateAvailable }.info
            assertEquals("1.1.0", info.latestVersion)
            assertEquals(info, viewModel.updateInfo.value)

            val stages = mutableListOf<UpdateProgress>()
            val installed = runBlocking { DesktopUpdateManager().performUpdate(info) { stages += it } }
            val download = stages.first() as UpdateProgress.Downloading
            assertEquals(release.length(), download.totalBytes)
            // Downloading may be reported any number of times, so it is filtered out. The last
            // stage is also dropped, because that is the Error checked below.
            assertEquals(
                listOf(UpdateProgress.VerifyingHash, UpdateProgress.HashVerified, UpdateProgress.Installing),
                stages.filterNot { it is UpdateProgress.Downloading }.dropLast(1)
            )
            // The file is no Debian package, so `pkexec dpkg -i` refuses it and the error is reported
            assertFalse(installed)
            assertTrue((stages.last() as UpdateProgress.Error).message.contains("dpkg"), stages.last().toString())

            viewModel.resetUpdateCheckStatus()
            // With 1.1.0 as the current version the release is no longer newer, so the check must
            // report NoUpdate.
            viewModel.checkUpdatesManual("linux", arch, "1.1.0")
            eventually { viewModel.updateCheckStatus.value as? UpdateCheckStatus.NoUpdate }
        }
    }

    @Test
    fun `a hash mismatch or a failed download is thrown with its message`() {
        TestBackend().use { backend ->
            val release = File(backend.releases, "vless-client-1.1.0-linux-amd64.deb").apply { writeText("release 1.1.0") }
            val url = "${backend.url}/downloads/${release.name}"
            val manager = DesktopUpdateManager()
            val wrongHash = UpdateInfo("1.1.0", url, "00".repeat(32))
            val mismatch = assertThrows<IOException> { runBlocking { manager.downloadAndInstall(wrongHash) { _, _ -> } } }
            assertTrue(mismatch.message!!.startsWith("Контрольная сумма не совпадает"), mismatch.message)

            // copy keeps the version and hash and only points the URL at a file the backend lacks.
            // The backend answers with 404, which is the code the message carries.
            val missing = wrongHash.copy(downloadUrl = "${backend.url}/downloads/none.deb")
            val failed = assertThrows<IOException> { runBlocking { manager.downloadAndInstall(missing) { _, _ -> } } }
            assertEquals("Не удалось загрузить обновление (HTTP 404)", failed.message)
        }
    }
}
