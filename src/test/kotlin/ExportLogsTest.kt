/*
 * Checks that exportLogs offers a file chooser preset to vless-client-logs.txt and copies the log
 * file's text to the path chosen there. The test drives the real Swing dialog from the test
 * thread.
 */
import java.awt.Container
import java.awt.Window
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Needs a display: the README's test command runs under Xvfb.
 */
class ExportLogsTest {
    /**
     * Depth-first search of the component tree for the first JFileChooser.
     */
    private fun Container.findChooser(): JFileChooser? =
        this as? JFileChooser ?: components.firstNotNullOfOrNull { (it as? Container)?.findChooser() }

    @Test
    fun `export logs saves a copy of the log file where the user picks`() {
        val logFile = File("target/export/app.log").apply { parentFile.mkdirs(); writeText("line 1\nline 2\n") }
        val target = File("target/export/picked.txt").absoluteFile.apply { delete() }
        // exportLogs runs on its own thread so that this thread stays free to find and answer the
        // dialog.
        val export = thread { exportLogs(logFile) }

        val chooser = eventually { Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { it.findChooser() } }
        assertEquals("vless-client-logs.txt", chooser.selectedFile.name)
        // Selection and approval run on the Swing event thread.
        SwingUtilities.invokeAndWait {
            chooser.selectedFile = target
            chooser.approveSelection()
        }
        export.join(10_000)
        assertEquals("line 1\nline 2\n", target.readText())
    }
}
