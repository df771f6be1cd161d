package it.oblania.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
private fun CoverFrame(data: Map<String, String>, adjusting: Boolean, onTap: () -> Unit, onEdit: (String, String) -> Unit) {
    // Rotation is not clamped and falls back to 0 when missing or unparseable.
    val rotation = data["Foto rotazione"]?.toFloatOrNull() ?: 0f
    // A missing or unparseable zoom falls back to 1, and values are kept within 1–3.
    val zoom = (data["Foto zoom"]?.toFloatOrNull() ?: 1f).coerceIn(1f, 3f)
    // Offsets are fractions of the frame, clamped to ±0.5. For example, 0.25 on a 400 px wide
    // frame shifts the photo 100 px right.
    val offsetX = (data["Foto x"]?.toFloatOrNull() ?: 0f).coerceIn(-.5f, .5f)
    val offsetY = (data["Foto y"]?.toFloatOrNull() ?: 0f).coerceIn(-.5f, .5f)
    val hasPhoto = data["Foto"].orEmpty().isNotBlank()
    // pointerInput(Unit) never restarts its block, so the drag handler reads the latest stored
    // offset and callback through these states.
    val currentOffset by rememberUpdatedState(offsetX to offsetY)
    val currentOnEdit by rememberUpdatedState(onEdit)
    val interaction = when {
        adjusting && hasPhoto -> Modifier.pointerInput(Unit) {
            // Set from the stored offset at each drag start, then accumulated locally so
            // consecutive drag events build on each other before the edits recompose.
            var start = 0f to 0f
            detectDragGestures(
                onDragStart = { start = currentOffset },
                onDrag = { change, drag ->
                    change.consume()
                    // Offsets are kept as fractions of the frame size
                    start = (start.first + drag.x / size.width).coerceIn(-.5f, .5f) to (start.second + drag.y / size.height).coerceIn(-.5f, .5f)
                    currentOnEdit("Foto x", start.first.toString())
                    currentOnEdit("Foto y", start.second.toString())
                }
            )
        }
        // While adjusting without a photo, the frame ignores taps and drags.
        adjusting -> Modifier
        else -> Modifier.clickable(onClickLabel = if (hasPhoto) tr("Modifica foto del camper") else tr("Aggiungi foto del camper"), onClick = onTap)
    }

    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
        .fillMaxWidth().height(216.dp).clip(RoundedCornerShape(22.dp))
        .background(Brush.linearGradient(listOf(scheme.secondaryContainer, scheme.surfaceVariant)))
        .then(interaction),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.matchParentSize()) {
            val width = size.width
            val height = size.height
            val wave = Path().apply {
                moveTo(0f, height * .65f)
                cubicTo(width * .26f, height * .42f, width * .56f, height * .89f, width, height * .63f)
                lineTo(width, height); lineTo(0f, height); close()
            }
            drawPath(wave, scheme.primary.copy(alpha = .13f))
        }
        // Drawn beneath the photo, dimmed to 0.25 alpha when a photo is present.
        Image(painterResource(R.drawable.nomad_whale_mark), null, Modifier.size(104.dp).alpha(if (hasPhoto) .25f else .8f))
        if (hasPhoto) {
            // The layer fills the frame, so size here is the frame size the offset fractions refer
            // to.
            ProfilePhoto(data["Foto"].orEmpty(), Modifier.fillMaxSize().graphicsLayer { rotationZ = rotation; scaleX = zoom; scaleY = zoom; translationX = offsetX * size.width; translationY = offsetY * size.height }, contentDescription = tr("Foto del camper"))
        } else if (!adjusting) {
            Text(tr("Aggiungi foto del camper"), Modifier.align(Alignment.BottomCenter).padding(14.dp), color = scheme.onSecondaryContainer, style = MaterialTheme.typography.labelLarge)
        }
    }
}
