/*
 * Starts a manual update check for the linux platform, passing the JVM-reported CPU architecture
 * and app version, or 1.0.0 if that property is unset.
 */
import io.vless.client.ui.viewmodel.SharedHomeViewModel

class CheckUpdatesManualAction(
    private val viewModel: SharedHomeViewModel
) : () -> Unit {
    override fun invoke() {
        val currentVersion = System.getProperty("jpackage.app-version") ?: "1.0.0"
        val osArch = System.getProperty("os.arch") ?: "unknown"
        viewModel.checkUpdatesManual(
            "linux",
            osArch,
            currentVersion
        )
    }
}
