/*
 * Checks logging end to end: a Napier call through FileAntilog must reach the file with its level
 * and tag but with token values masked. It also pins down the rules of LogSanitizer on sample
 * lines.
 */
import io.github.aakira.napier.Napier
import io.vless.client.core.FileAntilog
import io.vless.client.utils.LogSanitizer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoggingTest {
    private val userId = "3f1c2b9e-7a4d-4e21-9b7f-2d6a8c5e1f04"

    @Test
    fun `Napier lines land in the log file with secrets masked`() {
        val logFile = File("target/logs-test/app.log").apply { delete() }
        val antilog = FileAntilog(logFile)
        // Installed for this call only; takeLogarithm in finally removes it, so later logging does
        // not write to this file.
        Napier.base(antilog)
        try {
            Napier.i("Login answer {\"accessToken\":\"abc.def\",\"refreshToken\":\"r123\"}", tag = "Api")
        } finally {
            Napier.takeLogarithm(antilog)
        }
        val line = logFile.readText()
        assertTrue(line.contains("[INFO] Api: Login answer"), line)
        assertFalse(line.contains("abc.def") || line.contains("r123"), line)
    }

    @Test
    fun `sanitizer masks tokens, passwords and VLESS ids and links`() {
        assertEquals("Authorization: Bearer ***", LogSanitizer.sanitize("Authorization: Bearer eyJhbGciOi.x.y"))
        assertEquals("password=*** next", LogSanitizer.sanitize("password=hunter2 next"))
        assertEquals("{\"password\":\"***\"}", LogSanitizer.sanitize("{\"password\":\"p@ss word\"}"))
        assertEquals("link vless://*** end", LogSanitizer.sanitize("link vless://$userId@host:443?security=tls#x end"))
        // A bare UUID is masked even without a secret key name next to it.
        assertEquals("\"id\": \"***\"", LogSanitizer.sanitize("\"id\": \"$userId\""))
        // Ordinary text without secrets comes back unchanged.
        assertEquals("Connected in 250 ms", LogSanitizer.sanitize("Connected in 250 ms"))
        assertNull(LogSanitizer.sanitize(null))
    }
}
