/*
 * Settings screen with a TUN mode switch backed by the view model, the app version, and buttons
 * for a manual update check, log export and sign-out.
 */
package io.vless.client.ui.screens

import CheckUpdatesManualAction
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.vless.client.ui.viewmodel.SharedHomeViewModel

@Composable
fun PremiumSettingsScreen(
    viewModel: SharedHomeViewModel,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    appVersion: String,
    onExportLogs: () -> Unit
) {
    val tunModeEnabled by viewModel.tunModeEnabled.collectAsState()
    // Remembered per view model, so recomposition reuses one action object instead of building a
    // new one each time.
    val checkUpdates = remember(viewModel) { CheckUpdatesManualAction(viewModel) }

    ScreenScaffold("Настройки", onBack) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Режим TUN")
                Text(
                    "Весь трафик системы идёт через VPN; выключен — только через прокси SOCKS5",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Toggling saves the choice at once through the view model; a running connection keeps
            // its mode until the next connect reads the setting.
            Switch(checked = tunModeEnabled, onCheckedChange = { viewModel.setTunModeEnabled(it) })
        }
        Text("Версия приложения: ${appVersion.ifEmpty { "—" }}")
        Button(onClick = checkUpdates) { Text("Проверить обновления") }
        OutlinedButton(onClick = onExportLogs) { Text("Экспорт логов") }
        LogoutButton(onLogout)
    }
}
