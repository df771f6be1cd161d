/*
 * The app's colours and its light and dark schemes. The capitalised colours are fixed; the
 * lower-case ones follow the scheme in use, so they read well in both themes.
 */
package it.oblania.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Ocean = Color(0xFF078B8D)
val Coral = Color(0xFFE4572E)
val Muted = Color(0xFF5E7078)

val LightNomad = lightColorScheme(
    primary = Ocean, onPrimary = Color.White, secondary = Coral,
    secondaryContainer = Color(0xFFD4EEEA), onSecondaryContainer = Color(0xFF0B2A3C),
    primaryContainer = Color(0xFF9FD0CA), onPrimaryContainer = Color(0xFF0B2A3C),
    surfaceVariant = Color(0xFFE7F4F1), onSurfaceVariant = Muted,
)
val DarkNomad = darkColorScheme(
    primary = Color(0xFF9FD0CA), onPrimary = Color(0xFF0B2A3C), secondary = Color(0xFFFF9B7A),
    secondaryContainer = Color(0xFF1D4A55), onSecondaryContainer = Color(0xFFE7F4F1),
    primaryContainer = Color(0xFF0B5D5F), onPrimaryContainer = Color(0xFFE7F4F1),
    surfaceVariant = Color(0xFF22343B), onSurfaceVariant = Color(0xFFB5C7CC),
)

val ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface
val muted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val panel: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val seafoam: Color @Composable get() = MaterialTheme.colorScheme.primaryContainer
val deepOcean: Color @Composable get() = MaterialTheme.colorScheme.primary
val danger: Color @Composable get() = MaterialTheme.colorScheme.error
