/*
 * Lists the notifications held by SharedHomeViewModel as cards, each with a title, a message and a
 * date, under the shared scaffold with a back button. Opening the screen starts a reload, and
 * until it finishes the list shows whatever the flow already holds.
 */
package io.vless.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.vless.client.ui.viewmodel.SharedHomeViewModel

@Composable
fun NotificationCenterScreen(viewModel: SharedHomeViewModel, onBack: () -> Unit) {
    val notifications by viewModel.notifications.collectAsState()
    // loadError is shared with the Account screen, so an account failure can show here until the
    // next successful load of either kind clears it.
    val loadError by viewModel.loadError.collectAsState()
    // Fresh from the backend each time the screen opens
    LaunchedEffect(Unit) { viewModel.loadNotifications() }

    ScreenScaffold("Уведомления", onBack) {
        LoadErrorText(loadError)
        // The empty text also shows before the first load completes and after a first load fails,
        // since both leave the list empty.
        if (notifications.isEmpty()) {
            Text("Уведомлений нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(notifications) { notification ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(notification.title, fontWeight = FontWeight.Bold)
                        Text(notification.message)
                        Text(notification.date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
