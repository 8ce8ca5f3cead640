/*
 * Lets the user pick a save location in a Swing dialog and copies the log file there, logging the
 * outcome through Napier and showing an error dialog when the copy throws.
 */
import io.github.aakira.napier.Napier
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JOptionPane

/**
 * Asks where to save a copy of the log file, then copies it there.
 */
fun exportLogs(logFile: File) {
    val chooser = JFileChooser().apply {
        dialogTitle = "Экспорт логов"
        selectedFile = File("vless-client-logs.txt")
    }
    // Cancel or a dialog error returns quietly and copies nothing.
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return
    val target = chooser.selectedFile
    try {
        logFile.copyTo(target, overwrite = true)
        Napier.i("Logs exported to ${target.absolutePath}")
    } catch (e: Exception) {
        Napier.e("Log export failed: ${e.message}", e)
        JOptionPane.showMessageDialog(null, "Не удалось сохранить логи: ${e.message}", "Экспорт логов", JOptionPane.ERROR_MESSAGE)
    }
}
