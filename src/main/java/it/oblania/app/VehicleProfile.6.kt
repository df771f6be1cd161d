package it.oblania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
private fun CoverControls(data: Map<String, String>, set: (String, String) -> Unit) {
    // Empty or unparseable rotation counts as 0.
    val rot = data["Foto rotazione"]?.toFloatOrNull() ?: 0f
    // Clamped so a stored zoom outside the slider's range, such as 5, is shown as 3; empty or
    // unparseable text falls back to 1.
    val zoom = (data["Foto zoom"]?.toFloatOrNull() ?: 1f)
        .coerceIn(PROFILE_COVER_MIN_ZOOM, PROFILE_COVER_MAX_ZOOM)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Modulo keeps the stored angle below 360, so 270 steps back to 0.
        OutlinedButton(onClick = { set("Foto rotazione", ((rot + 90f) % 360f).toString()) }) {
            Text("Ruota 90°")
        }
        // Clearing the cover keys restores the default framing.
        TextButton(onClick = {
            listOf("Foto rotazione", "Foto zoom", "Foto x", "Foto y").forEach { set(it, "") }
        }) { Text("Ripristina") }
    }
    Text(tr("Zoom · trascina la foto per centrarla"), style = MaterialTheme.typography.labelMedium)
    Slider(
        value = zoom,
        onValueChange = { set("Foto zoom", it.toString()) },
        valueRange = PROFILE_COVER_MIN_ZOOM..PROFILE_COVER_MAX_ZOOM
    )
}

internal const val PROFILE_COVER_MIN_ZOOM = 1f
internal const val PROFILE_COVER_MAX_ZOOM = 3f
