/*
 * Drives the composed app through its UI against the Python test backend. The first test signs in
 * with a wrong and then a right password, visits each screen and logs out; the second covers the
 * update dialogs with a stored session. showApp holds the current screen and the login flag in
 * Compose state, and awaitText waits for text produced by background work.
 */
import TestBackend.Companion.EMAIL
import TestBackend.Companion.PASSWORD
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.TrayState
import io.vless.client.core.LinuxTokenStorage
import io.vless.client.ui.viewmodel.SharedLoginViewModel
import java.io.File
import org.junit.jupiter.api.Test

/**
 * The window's content as MainWindowContent composes it, against the backend stand-in.
 */
@OptIn(ExperimentalTestApi::class)
class MainScreenTest {
    private fun ComposeUiTest.showApp(backend: TestBackend) {
        val app = TestApp(backend.repository())
        val repository = app.repository
        setContent {
            var screen by remember { mutableStateOf(Screen.Home) }
            // Seeded from the repository, so stored tokens open Home while an empty store opens
            // the login screen.
            var loggedIn by remember { mutableStateOf(repository.isLoggedIn.value) }
            mainAppContent(
                loginViewModel = SharedLoginViewModel(repository),
                viewModel = app.viewModel,
                currentScreen = screen,
                onScreenChange = { screen = it },
                onExportLogs = {},
                isLoggedIn = loggedIn,
                onLoggedInChange = { loggedIn = it },
                trayState = TrayState(),
                appRepository = repository
            )
        }
    }

    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `signs in, moves between the screens and logs out`() = runComposeUiTest {
        // Tokens persist in LinuxTokenStorage across runs, so they are cleared to start at the
        // login screen.
        LinuxTokenStorage().clearTokens()
        TestBackend().use { backend ->
            showApp(backend)
            // Fields are found by their label plus an editable-text action, which tells them apart
            // from plain text with the same words.
            onNode(hasSetTextAction() and hasText("Email")).performTextInput(EMAIL)
            onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("wrong")
            onNodeWithText("Войти").performClick()
            awaitText("Неверный email или пароль")
            // Replacement, not input, so the wrong password is not kept in front of the right one.
            onNode(hasSetTextAction() and hasText("Пароль")).performTextReplacement(PASSWORD)

            onNodeWithText("Войти").performClick()
            // The Home screen's disconnected status shows that sign-in succeeded.
            awaitText("Отключено")
            onNodeWithText("Уведомления").performClick()
            awaitText("Добро пожаловать")
            onNodeWithText("← Назад").performClick()
            onNodeWithText("Настройки").performClick()
            awaitText("Режим TUN")
            onNodeWithText("← Назад").performClick()
            onNodeWithText("Аккаунт").performClick()
            awaitText("Тариф: Premium")
            onNodeWithText("Выйти из аккаунта").performClick()
            awaitText("Вход в аккаунт")
        }
    }

    @Test
    fun `a stored session opens Home, and each update check shows its dialog`() = runComposeUiTest {
        TestBackend().use { backend ->
            backend.signIn()
            showApp(backend)
            onNodeWithText("Настройки").performClick()
            // Runs twice to show that dismissing the dialog resets the status, so the next check
            // shows the dialog again.
            repeat(2) {
                onNodeWithText("Проверить обновления").performClick()
                awaitText("Обновлений нет")
                onNodeWithText("OK").performClick()
                onNodeWithText("Обновлений нет").assertDoesNotExist()
            }

            // Named with this JVM's os.arch, for example vless-client-1.1.0-linux-amd64.deb, so
            // the next check finds version 1.1.0.
            val release = File(backend.releases, "vless-client-1.1.0-linux-${System.getProperty("os.arch")}.deb")
            release.writeText("release 1.1.0")
            onNodeWithText("Проверить обновления").performClick()
            awaitText("Доступна новая версия v1.1.0")
            // Changed after the check, so the downloaded file fails the hash check
            release.appendText(" changed")
            onNodeWithText("Обновить").performClick()
            // The hash mismatch message from DesktopUpdateManager reaches the UI.
            awaitText("Контрольная сумма не совпадает")
        }
    }
}
