/*
 * Shows the account's email, plan and expiry from SharedHomeViewModel, reloads them when the
 * screen opens, and offers sign-out below.
 */
package io.vless.client.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import io.vless.client.ui.viewmodel.SharedHomeViewModel

@Composable
fun PremiumAccountScreen(viewModel: SharedHomeViewModel, onBack: () -> Unit, onLogout: () -> Unit) {
    val account by viewModel.account.collectAsState()
    val loadError by viewModel.loadError.collectAsState()
    // Fresh from the backend each time the screen opens; a rejected session ends here
    LaunchedEffect(Unit) { viewModel.loadAccount() }

    ScreenScaffold("Аккаунт", onBack) {
        LoadErrorText(loadError)
        // If the load fails and no account was held before, the loading text stays and the error
        // line above explains why.
        account?.let {
            Text("Email: ${it.email}")
            Text("Тариф: ${it.plan}")
            Text("Действует до: ${it.expiresAt}")
        } ?: Text("Загрузка...", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LogoutButton(onLogout)
    }
}
