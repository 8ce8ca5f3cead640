/*
 * Shared building blocks for the secondary screens: a full-size scaffold with a back row above a
 * padded column, an error line and the sign-out button.
 */
package io.vless.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Title row with a back button above the screen's content.
 */
@Composable
internal fun ScreenScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // content runs in this Column's scope, so the callers' children stack with 12 dp spacing
        // and can use Column modifiers such as weight.
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("← Назад") }
                Text(title, style = MaterialTheme.typography.headlineSmall)
            }
            content()
        }
    }
}

/**
 * A load failure reported by the view model, if any.
 */
@Composable
internal fun LoadErrorText(error: String?) {
    // Emits nothing for null, so screens can call it without checking first.
    if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
}

/**
 * The red sign-out button of the Settings and Account screens.
 */
@Composable
internal fun LogoutButton(onLogout: () -> Unit) {
    Button(
        onClick = onLogout,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    ) {
        Text("Выйти из аккаунта")
    }
}
