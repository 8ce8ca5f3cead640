/*
 * Main screen. It maps the view model's connection state to a colored status line and one connect
 * or disconnect button. It also shows the live traffic counters and buttons to the other screens.
 * It only reads state and calls the callbacks passed in, so starting and stopping happen wherever
 * onConnect and onDisconnect lead.
 */
package io.vless.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import formatBytes
import io.vless.client.ui.viewmodel.ConnectionState
import io.vless.client.ui.viewmodel.SharedHomeViewModel

@Composable
fun PremiumHomeScreen(
    viewModel: SharedHomeViewModel,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenSupport: () -> Unit
) {
    val state by viewModel.connectionState.collectAsState()
    val stats by viewModel.trafficStats.collectAsState()
    val colors = MaterialTheme.colorScheme
    // The when is exhaustive over the sealed class, so a new ConnectionState case must get a text
    // and a color here; Error shows the message the view model stored.
    val (statusText, statusColor) = when (val s = state) {
        ConnectionState.Disconnected -> "Отключено" to colors.onSurfaceVariant
        ConnectionState.Connecting -> "Подключение..." to colors.tertiary
        is ConnectionState.Connected -> "Подключено" to colors.secondary
        is ConnectionState.Error -> "Ошибка: ${s.message}" to colors.error
    }
    // Connecting counts as active, so the button offers to disconnect while a start is still
    // underway; an Error state counts as inactive and offers connect again.
    val active = state is ConnectionState.Connected || state is ConnectionState.Connecting

    Surface(Modifier.fillMaxSize(), color = colors.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("VlessVPN", style = MaterialTheme.typography.headlineMedium)
            Text(statusText, color = statusColor, style = MaterialTheme.typography.titleLarge)
            (state as? ConnectionState.Connected)?.let {
                Text(
                    if (it.tunMode) "Режим: TUN" else "Режим: прокси SOCKS5 127.0.0.1:${it.socksPort}",
                    color = colors.onSurfaceVariant
                )
            }
            // The colors follow the same active flag: error color with white text to disconnect,
            // primary to connect.
            Button(
                onClick = if (active) onDisconnect else onConnect,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (active) colors.error else colors.primary,
                    contentColor = if (active) Color.White else colors.onPrimary
                ),
                modifier = Modifier.width(220.dp)
            ) {
                Text(if (active) "Отключить" else "Подключить")
            }
            // formatBytes turns the running totals into sizes such as 1.5 MB; they start at zero
            // from the view model's initial TrafficStats.
            Text("↑ Отправлено: ${formatBytes(stats.uplink)}    ↓ Получено: ${formatBytes(stats.downlink)}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onOpenSettings) { Text("Настройки") }
                OutlinedButton(onClick = onOpenNotifications) { Text("Уведомления") }
                OutlinedButton(onClick = onOpenAccount) { Text("Аккаунт") }
                OutlinedButton(onClick = onOpenSupport) { Text("Поддержка") }
            }
        }
    }
}
