/*
 * Applies one fixed dark Material 3 color scheme to all app content. There is no light variant, so
 * the system theme setting has no effect.
 */
package io.vless.client.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep darkColorScheme's defaults; screens use error for disconnect and sign-out,
 * secondary for connected and tertiary for connecting.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = Color(0xFF00212E),
    secondary = Color(0xFF81C784),
    tertiary = Color(0xFFFFB74D),
    background = Color(0xFF121417),
    onBackground = Color(0xFFE6E8EB),
    surface = Color(0xFF1B1E22),
    onSurface = Color(0xFFE6E8EB),
    surfaceVariant = Color(0xFF2A2E34),
    onSurfaceVariant = Color(0xFFB4BAC2),
    error = Color(0xFFEF5350),
    onError = Color(0xFF2B0000)
)

/**
 * The app's dark Material 3 theme.
 */
@Composable
fun XAndroidAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
