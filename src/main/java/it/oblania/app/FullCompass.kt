/*
 * Draws a full-screen compass in one of several selectable faces, and offers a dialog for choosing
 * the face and whether the screen stays on. The face index and the awake flag are stored in the
 * "instruments" shared preferences. The dialog writes both; rememberCompassFace reads the index,
 * and FullCompass reads the flag and passes it to ImmersiveInstrument. FullCompass turns the
 * heading into rounded degrees, a three-digit label and one of eight points, then draws on a fixed
 * 570 × 930 grid scaled to the screen. drawFace chooses the layout for each face and calls small
 * helpers that all work in grid units.
 */
package it.oblania.app

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

private val cream = Color(0xFFFFF7DF)
private val red = Color(0xFFFF4E36)
private val teal = Ocean
/**
 * Eight points 45° apart, clockwise from north, so index = degrees / 45 after rounding; drawRuler
 * also indexes this list.
 */
private val headings = listOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")

/**
 * Holds the selected face index, surviving configuration changes; preferences are read only when
 * no saved value exists yet.
 */
@Composable
fun rememberCompassFace(): MutableIntState {
    val context = LocalContext.current
    // The dialog updates the preference, but this state only changes through the choose callback,
    // so callers must set it there.
    return rememberSaveable {
        // A stored index outside the current entries is clamped, so a saved 9 with fewer faces
        // becomes the last valid index rather than crashing CompassFace.entries lookups.
        mutableIntStateOf(
            context.getSharedPreferences("instruments", Context.MODE_PRIVATE)
                .getInt("compass", 0)
                .coerceIn(CompassFace.entries.indices)
        )
    }
}

/**
 * Choosing a card saves the index and calls choose but does not dismiss; closing is left to the
 * caller or the single button.
 */
@Composable
fun CompassStyleDialog(face: Int, dismiss: () -> Unit, choose: (Int) -> Unit) {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("instruments", Context.MODE_PRIVATE)
    }
    // Defaults to true, matching the default FullCompass uses when reading the same key.
    val awake = remember { mutableStateOf(preferences.getBoolean("awake", true)) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(tr("Annulla")) } },
        title = { Text(tr("Bussola")) },
        text = {
            Column(
                Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Faces are shown two per row; row * 2 + column recovers each entry's position in
                // entries, e.g. row 2, column 1 gives index 5.
                CompassFace.entries.chunked(2).forEachIndexed { row, faces ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        faces.forEachIndexed { column, option ->
                            val index = row * 2 + column
                            // The preference is written before choose, so the saved choice is
                            // already current when the caller reacts.
                            OutlinedCard(onClick = { preferences.edit().putInt("compass", index).apply(); choose(index) }, modifier = Modifier.weight(1f).padding(bottom = 8.dp)) {
                                Image(painter = painterResource(option.preview), contentDescription = null, modifier = Modifier.fillMaxWidth().height(115.dp), contentScale = ContentScale.Fit)
                                Text("${option.label}${if (index == face) " ✓" else ""}", modifier = Modifier.padding(8.dp))
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Mantieni lo schermo acceso"), modifier = Modifier.weight(1f))
                    // Only the preference changes here; FullCompass picks it up the next time it
                    // reads the flag.
                    Switch(awake.value, { awake.value = it; preferences.edit().putBoolean("awake", it).apply() })
                }
            }
        }
    )
}

/**
 * Reads keepAwake directly from preferences on each recomposition, so a changed switch takes
 * effect once this screen recomposes.
 */
@Composable
fun FullCompass(activity: ComponentActivity, face: CompassFace, back: () -> Unit) {
    val keepAwake = activity.getSharedPreferences("instruments", Context.MODE_PRIVATE)
        .getBoolean("awake", true)
    ImmersiveInstrument(activity, keepAwake)
    val compass = rememberCompassHeading(activity)
    val whale = ImageBitmap.imageResource(id = R.drawable.nomad_whale_mark)
    val heading = compass.reading?.degrees
    // Rounding can produce 360, which rem maps to 0, e.g. 359.6 → 360 → 0.
    val degrees = heading?.roundToInt()?.rem(360)
    // Adding 22 centres each 45° sector on its point: 67 → 89/45 = 1 (NE), 68 → 90/45 = 2 (E), 338
    // → 360/45 = 8, % 8 = 0 (N).
    val cardinal = degrees?.let { headings[((it + 22) / 45) % 8] } ?: "—"
    // Zero-padded to three digits, e.g. 7 → "007°"; the dash versions appear when no reading
    // exists.
    val angle = degrees?.let { String.format(Locale.ITALY, "%03d°", it) } ?: "—°"
    val spoken = degrees?.let { "$it gradi, $cardinal" } ?: tr("Direzione non disponibile")
    Box(modifier = Modifier.fillMaxSize().background(face.background), contentAlignment = Alignment.TopStart) {
        Canvas(
            Modifier.fillMaxSize().semantics {
                // Screen readers get the face name plus the spoken heading, since the canvas
                // itself has no text nodes.
                contentDescription = "${face.label}, $spoken"
            }
        ) {
            // Faces are laid out on a 570 × 930 grid, scaled to fit and centred.
            val factor = min(size.width / 570f, size.height / 930f)
            // With a 1080 × 2340 canvas, factor = min(1.895, 2.516) = 1.895, so left = 0 and top =
            // (2340 − 1762.1) / 2 ≈ 289.
            val left = (size.width - 570f * factor) / 2f
            val top = (size.height - 930f * factor) / 2f
            // Translate runs before scale, so the offset is in screen pixels and everything drawn
            // inside is in grid units.
            translate(left, top) {
                scale(factor, factor, Offset.Zero) {
                    drawFace(face, whale, heading, angle, cardinal)
                }
            }
        }
        // Drawn after the canvas so it sits on top and receives touches.
        InstrumentBack(back, Modifier.align(Alignment.TopStart))
        // The bubble uses two paddings: the outer one keeps it clear of edges and cutouts, the
        // inner one is the space between text and background.
        Text(
            compass.message,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .displayCutoutPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .background(face.background.copy(.92f), MaterialTheme.shapes.small)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = cream,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 3
        )
    }
}

@Composable
fun ImmersiveInstrument(activity: ComponentActivity, awake: Boolean) {
    val window = activity.window
    // Keyed on window and awake, so toggling awake disposes first, then reapplies with the new
    // value.
    DisposableEffect(window, awake) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Captured so onDispose can restore the behaviour the window had before.
        val behavior = controller.systemBarsBehavior
        val bars = WindowInsetsCompat.Type.systemBars()
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(bars)
        // Kotlin's infix and binds tighter than !=, so this tests whether the keep-on flag was
        // already set.
        val originallyAwake = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        if (awake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            controller.systemBarsBehavior = behavior
            controller.show(bars)
            // The flag is cleared only if this effect set it and it was not already present, so a
            // flag owned by other code survives.
            if (awake && !originallyAwake) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

@Composable
fun InstrumentBack(back: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.displayCutoutPadding().padding(8.dp),
        shape = CircleShape,
        color = Color.Black.copy(.63f),
        contentColor = cream
    ) {
        IconButton(onClick = back) {
            Icon(Icons.AutoMirrored.Default.ArrowBack, tr("Indietro"))
        }
    }
}

/**
 * Background layers (dot grid, hills, contours) are drawn first, so the dial, arrows and text
 * painted afterwards sit on top of them.
 */
private fun DrawScope.drawFace(face: CompassFace, whale: ImageBitmap, heading: Float?, angle: String, cardinal: String) {
    if (face == CompassFace.ROTTA) {
        // Dot grid every 24 units, from 20 to 550 across and 18 to 876 down.
        for (x in 20..550 step 24) for (y in 18..876 step 24) drawCircle(teal.copy(.66f), .95f, Offset(x.toFloat(), y.toFloat()))
        drawHills(false)
    }
    if (face == CompassFace.CRUSCOTTO) drawHills(true)
    if (face == CompassFace.MIGRAZIONE) drawContours()
    when (face) {
        CompassFace.ROTTA, CompassFace.CRUSCOTTO -> {
            drawWhale(whale, 285f, 75f, 125)
            drawLine(red, Offset(43f, 139f), Offset(89f, 139f), 3f)
            drawLine(red, Offset(481f, 139f), Offset(526f, 139f), 3f)
            drawTypeText("THE NOMAD WHALE", 285f, 147f, 28f)
            drawTypeText(tr("Bussola"), 285f, 181f, 24f, bold = false)
            if (face == CompassFace.ROTTA) {
                val center = Offset(285f, 432f)
                drawDial(center, 211f, 36, true)
                // Rotating by −heading turns the north arrow against the device's turn: facing 90°
                // (east), the arrow is rotated 90° counter-clockwise and points left.
                if (heading != null) rotate(-heading, center) { drawArrow(center, 159f, 35f, teal) }
                drawCircle(cream, 42f, center)
                drawWhale(whale, center.x, center.y, 65)
                drawTypeText("$angle $cardinal", 285f, 804f, 116f)
            } else {
                // This face shows no dial; the heading is shown as large numbers and the scrolling
                // ruler.
                drawTypeText(angle, 285f, 399f, 183f)
                drawTypeText(cardinal, 285f, 550f, 146f)
                drawRuler(heading)
            }
        }
        CompassFace.FANONE, CompassFace.CODA -> {
            drawTypeText(tr("Bussola"), 285f, 100f, 35f)
            drawTypeText(angle, 285f, 256f, 143f)
            drawTypeText(cardinal, 285f, 359f, 88f)
            val center = Offset(285f, 608f)
            if (face == CompassFace.FANONE) {
                drawDial(center, 200f, 72, false)
                if (heading != null) rotate(-heading, center) { drawArrow(center, 145f, 23f, null) }
                // Drawn after the arrow, so the image covers the arrow's centre.
                drawWhale(whale, center.x, center.y + 14f, 145)
            } else {
                // With 4 ticks every tick is major, since ticks / 4 = 1.
                drawDial(center, 193f, 4, false)
                // The tail shape is inside the same rotate block, so it turns with the arrow and
                // stays opposite its point.
                if (heading != null) rotate(-heading, center) {
                    drawArrow(center, 156f, 34f, null)
                    drawPathShape(teal) {
                        moveTo(center.x - 30f, center.y - 10f)
                        quadraticTo(center.x - 38f, center.y + 30f, center.x - 86f, center.y + 49f)
                        quadraticTo(center.x - 123f, center.y + 71f, center.x - 125f, center.y + 126f)
                        quadraticTo(center.x - 100f, center.y + 104f, center.x - 49f, center.y + 103f)
                        quadraticTo(center.x - 12f, center.y + 99f, center.x, center.y + 67f)
                        quadraticTo(center.x + 12f, center.y + 99f, center.x + 49f, center.y + 103f)
                        quadraticTo(center.x + 100f, center.y + 104f, center.x + 125f, center.y + 126f)
                        quadraticTo(center.x + 123f, center.y + 71f, center.x + 86f, center.y + 49f)
                        quadraticTo(center.x + 38f, center.y + 30f, center.x + 30f, center.y - 10f)
                    }
                }
            }
        }
        CompassFace.MIGRAZIONE -> {
            drawWhale(whale, 285f, 85f, 144)
            drawTypeText("THE NOMAD WHALE", 285f, 174f, 36f, red)
            drawTypeText(tr("Bussola"), 285f, 211f, 25f, bold = false)
            val origin = Offset(285f, 454f)
            drawDial(origin, 180f, 36, false)
            if (heading != null) rotate(-heading, origin) {
                // The four-pointed cream star is drawn before the arrow, so the red north point
                // lies over it.
                drawPathShape(cream) {
                    moveTo(origin.x, origin.y + 111f); lineTo(origin.x - 18f, origin.y + 17f); lineTo(origin.x - 112f, origin.y)
                    lineTo(origin.x - 18f, origin.y - 18f); lineTo(origin.x + 18f, origin.y - 18f); lineTo(origin.x + 112f, origin.y)
                    lineTo(origin.x + 18f, origin.y + 17f)
                }
                drawArrow(origin, 116f, 22f, null)
            }
            drawTypeText(angle, 285f, 784f, 125f)
            drawTypeText(cardinal, 285f, 874f, 86f)
        }
        CompassFace.NERO_SOLE -> {
            drawTypeText(tr("Bussola"), 285f, 78f, 32f)
            drawTypeText("THE NOMAD WHALE", 285f, 127f, 39f, red)
            val center = Offset(285f, 465f)
            drawDial(center, 238f, 16, false)
            if (heading != null) rotate(-heading, center) {
                // Only a red chevron near the rim rotates; it marks north on the ring.
                drawPathShape(red) {
                    moveTo(center.x, center.y - 209f); lineTo(center.x - 37f, center.y - 153f)
                    lineTo(center.x, center.y - 175f); lineTo(center.x + 37f, center.y - 153f)
                }
            }
            drawTypeText(angle, 285f, 500f, 117f)
            drawTypeText(cardinal, 285f, 602f, 83f)
            drawWhale(whale, 285f, 820f, 155)
        }
    }
}

/**
 * Uses the platform canvas so text is centred horizontally at cx with baseline as its y; a new
 * Paint is built on every call.
 */
private fun DrawScope.drawTypeText(text: String, cx: Float, baseline: Float, size: Float, color: Color = cream, bold: Boolean = true) {
    drawContext.canvas.nativeCanvas.drawText(text, cx, baseline, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = size
        this.color = color.toArgb()
        typeface = Typeface.create("sans-serif-condensed", if (bold) Typeface.BOLD else Typeface.NORMAL)
    })
}

/**
 * Draws an edge × edge square centred on (cx, cy), rounding the corner to whole pixels.
 */
private fun DrawScope.drawWhale(image: ImageBitmap, cx: Float, cy: Float, edge: Int) {
    drawImage(
        image,
        dstOffset = IntOffset((cx - edge / 2f).roundToInt(), (cy - edge / 2f).roundToInt()),
        dstSize = IntSize(edge, edge)
    )
}

/**
 * Closes the path after points runs, so callers list only vertices and the last edge back to the
 * start is added here.
 */
private fun DrawScope.drawPathShape(color: Color, points: Path.() -> Unit) {
    drawPath(Path().apply(points).apply { close() }, color)
}

/**
 * The red triangle points toward −y, which is north before rotation; a non-null tail adds a
 * matching triangle toward +y in that colour.
 */
private fun DrawScope.drawArrow(center: Offset, top: Float, side: Float, tail: Color?) {
    drawPathShape(red) { moveTo(center.x, center.y - top); lineTo(center.x + side, center.y); lineTo(center.x - side, center.y) }
    tail?.let { drawPathShape(it) { moveTo(center.x, center.y + top); lineTo(center.x + side, center.y); lineTo(center.x - side, center.y) } }
}

/**
 * ticks must be at least 4, since ticks / 4 is used as a divisor; every (ticks / 4)-th tick is
 * major, e.g. indices 0, 9, 18 and 27 out of 36.
 */
private fun DrawScope.drawDial(center: Offset, radius: Float, ticks: Int, outline: Boolean) {
    if (outline) drawCircle(cream, radius + 12f, center, style = Stroke(9f))
    repeat(ticks) { index ->
        val major = index % (ticks / 4) == 0
        // With an outline, major ticks are skipped.
        if (!outline || !major) rotate(index * 360f / ticks, center) {
            drawLine(cream, Offset(center.x, center.y - radius), Offset(center.x, center.y - radius + if (major) 29f else 16f), if (major) 7f else 4f)
        }
    }
    // Outlined dials put the letters 30 units inside the rim, others 25 units outside; the +13
    // baseline shift roughly centres the letter's height on that point.
    val label = if (outline) radius - 30f else radius + 25f
    val size = if (outline) 42f else 46f
    drawTypeText("N", center.x, center.y - label + 13f, size, if (outline) red else cream)
    drawTypeText("S", center.x, center.y + label + 13f, size)
    drawTypeText("O", center.x - label, center.y + 13f, size)
    drawTypeText("E", center.x + label, center.y + 13f, size)
}

/**
 * Scrolls 4.4 units per degree past a fixed centre at x = 285; without a heading it shows 0° and
 * omits the red marker.
 */
private fun DrawScope.drawRuler(heading: Float?) {
    val value = heading ?: 0f
    // Ticks every 10°, from six below to seven above the current decade, e.g. 123° gives ticks
    // 6..19.
    val first = (value / 10f).toInt()
    for (tick in first - 6..first + 7) {
        // At 123°, tick 12 lands at 285 + (120 − 123) × 4.4 = 271.8; points outside 30..540 are
        // skipped.
        val x = 285f + (tick * 10f - value) * 4.4f
        // Every third tick, i.e. every 30°, is taller.
        if (30f <= x && x <= 540f) drawLine(cream, Offset(x, 674f), Offset(x, if (tick % 3 == 0) 618f else 645f), 5f)
    }
    // Steps −8..16 span −360° to 720°, so labels keep appearing when the heading is close to 0° or
    // 360°.
    for (step in -8..16) {
        val x = 285f + (step * 45f - value) * 4.4f
        // Double modulo maps negative steps too: step −1 → −1 % 8 = −1 → 7 → "NO"; at 123°, step 3
        // lands at 337.8 as "SE".
        if (44f <= x && x <= 526f) drawTypeText(headings[((step % 8) + 8) % 8], x, 602f, 34f)
    }
    drawLine(cream, Offset(28f, 674f), Offset(542f, 674f), 4f)
    if (heading != null) drawLine(red, Offset(285f, 674f), Offset(285f, 617f), 10f)
}

/**
 * All shapes close along the bottom edge of the 570 × 930 grid, and later layers overlap earlier
 * ones, so their order sets the depth.
 */
private fun DrawScope.drawHills(mountains: Boolean) {
    if (mountains) {
        drawPathShape(cream) { moveTo(120f, 841f); lineTo(290f, 744f); lineTo(406f, 824f); lineTo(570f, 865f); lineTo(570f, 930f); lineTo(0f, 930f) }
        drawPathShape(Color(0xFF07545A)) { moveTo(0f, 853f); lineTo(112f, 805f); lineTo(155f, 825f); lineTo(251f, 782f); lineTo(222f, 815f); lineTo(290f, 752f); lineTo(389f, 826f); lineTo(435f, 803f); lineTo(570f, 856f); lineTo(570f, 930f); lineTo(0f, 930f) }
    }
    drawPathShape(Color(0xFF064249)) { moveTo(0f, 886f); quadraticTo(105f, 833f, 222f, 879f); quadraticTo(319f, 905f, 430f, 862f); quadraticTo(532f, 835f, 570f, 899f); lineTo(570f, 930f); lineTo(0f, 930f) }
    if (mountains) drawPathShape(cream) {
        moveTo(79f, 930f); cubicTo(156f, 903f, 410f, 894f, 301f, 880f); cubicTo(218f, 866f, 267f, 861f, 478f, 872f)
        cubicTo(351f, 864f, 209f, 869f, 312f, 881f); cubicTo(493f, 900f, 211f, 906f, 162f, 930f)
    }
}

/**
 * Seven curves start at the top-left, each shifted 15 units; rotating 180° about the grid centre
 * (285, 465) repeats them in the bottom-right corner.
 */
private fun DrawScope.drawContours() {
    repeat(7) { index ->
        val offset = index * 15f
        val line = Path().apply {
            moveTo(offset + 4f, 0f); cubicTo(35f + offset, 60f, offset + 80f, 90f, offset + 26f, 149f)
            quadraticTo(offset + 4f, 176f, 0f, 194f + offset)
        }
        drawPath(line, teal.copy(.72f), style = Stroke(1.2f))
        rotate(180f, Offset(285f, 465f)) {
            drawPath(line, teal.copy(.72f), style = Stroke(1.2f))
        }
    }
}
