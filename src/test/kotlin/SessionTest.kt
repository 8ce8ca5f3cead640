/*
 * Checks the session lifecycle against the Python test backend. It covers failed and successful
 * sign-in through SharedLoginViewModel, token storage and logout, loading the account and
 * notifications from stored tokens, and the session ending once the server stops accepting them.
 */
import TestBackend.Companion.EMAIL
import TestBackend.Companion.PASSWORD
import io.vless.client.core.LinuxTokenStorage
import io.vless.client.ui.viewmodel.SharedLoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SessionTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own backend and AfterEach
     * stops it.
     */
    private val backend = TestBackend()

    @BeforeEach
    fun signedOut() = LinuxTokenStorage().clearTokens()

    @AfterEach
    fun stop() = backend.close()

    @Test
    fun `sign in shows the server's error, stores the session, and logout ends it`() = runBlocking {
        val repository = backend.repository()
        val login = SharedLoginViewModel(repository)

        assertFalse(login.login(EMAIL, "wrong"))
        assertEquals("Неверный email или пароль", login.error.value)
        // An empty password fails with its own message and still does not log in.
        assertFalse(login.login(EMAIL, ""))
        assertEquals("Введите email и пароль", login.error.value)
        assertFalse(repository.isLoggedIn.value)

        assertTrue(login.login(EMAIL, PASSWORD))
        assertNull(login.error.value)
        assertTrue(repository.isLoggedIn.value)
        // A fresh storage instance reads the token, so it is visible beyond the repository that
        // stored it.
        assertNotNull(LinuxTokenStorage().getAccessToken())

        TestApp(repository).viewModel.logout()
        assertFalse(repository.isLoggedIn.value)
        assertNull(LinuxTokenStorage().getAccessToken())
    }

    @Test
    fun `a stored session loads the account and notifications, and a rejected token ends it`() {
        backend.signIn()

        // As after a restart: a new repository and view model over the stored tokens
        val repository = backend.repository()
        assertTrue(repository.isLoggedIn.value)
        val viewModel = TestApp(repository).viewModel
        // The account and notifications load on other threads, so eventually polls until each one
        // appears.
        val account = eventually { viewModel.account.value }
        assertEquals(EMAIL, account.email)
        assertEquals("Premium", account.plan)
        assertEquals("2027-06-30", account.expiresAt)
        assertTrue(account.servers.single().link.startsWith("vless://"))
        assertEquals("Добро пожаловать", eventually { viewModel.notifications.value.firstOrNull() }.title)

        // The restarted backend rejects the old token, so loadAccount reports the session as
        // invalid and clears the stored tokens.
        backend.restart()
        viewModel.loadAccount()
        assertEquals("Сессия недействительна, войдите снова", eventually { viewModel.loadError.value })
        assertFalse(repository.isLoggedIn.value)
        assertNull(LinuxTokenStorage().getAccessToken())
    }
}
