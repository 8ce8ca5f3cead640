/*
 * Shows the sign-in form. Email and password live in local Compose state, while the loading flag
 * and the error come from SharedLoginViewModel flows. The button launches login in this
 * composition's coroutine scope and calls onLoginSuccess only when login returns true, so the
 * caller decides where to navigate.
 */
package io.vless.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.vless.client.ui.viewmodel.SharedLoginViewModel
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(loginViewModel: SharedLoginViewModel, onLoginSuccess: () -> Unit) {
    // Kept with remember, so the typed values survive recomposition but are lost once the screen
    // leaves the composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val isLoading by loginViewModel.isLoading.collectAsState()
    val error by loginViewModel.error.collectAsState()
    // Tied to this composable, so leaving the screen cancels the launched login coroutine.
    val scope = rememberCoroutineScope()

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("VlessVPN", style = MaterialTheme.typography.headlineMedium)
            Text("Вход в аккаунт", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                modifier = Modifier.width(360.dp)
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.width(360.dp)
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while isLoading is true, so repeated taps do not start parallel logins; the
            // raw email is passed on and AppRepository trims it, while the password is sent as
            // typed.
            Button(
                onClick = { scope.launch { if (loginViewModel.login(email, password)) onLoginSuccess() } },
                enabled = !isLoading,
                modifier = Modifier.width(360.dp)
            ) {
                // The label follows isLoading and shows a progress text while a request runs.
                Text(if (isLoading) "Вход..." else "Войти")
            }
        }
    }
}
