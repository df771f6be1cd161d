/*
 * Turns accelerometer or gravity sensor readings into a camper levelling instrument. A sensor
 * listener remaps the axes to the screen rotation, converts them to tilt angles and low-pass
 * filters them into shared Compose state. Each recomposition subtracts the saved calibration zero
 * and turns the angles into percent grades. wheelCorrection and wheelExcess then spread the slope
 * over the four wheels, which drives both the text instruction and the wheel colours. Drawing uses
 * a fixed 360×572 design space that is centred and scaled onto the canvas, with the wheels painted
 * first, the body over them and the bubble on top; headingDelta is a separate helper for wrapping
 * angle differences across 0°/360°.
 */
package it.oblania.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

// ── Livella dello stabile: sagoma di camper dall'alto + bolla sferica ──

/** Entro questa pendenza (%) l'ingombro è considerato perfettamente in piano. */
const val LEVEL_TOLERANCE = 2.0f

/**
 * Palette shared by the screen and the drawing; Flat, Yellow, Amber and Red are the ramp that
 * wheelColor steps through.
 */
private val Night = Color(0xFF06161D)
private val Frost = Color(0xFFE7F4F1)
private val Foam = Color(0xFF9FD0CA)
private val Flat = Color(0xFF55DEA0)
private val Yellow = Color(0xFFF4D368)
private val Amber = Color(0xFFF19755)
private val Red = Color(0xFFFF6074)

/**
 * Ruote da appoggiare nell'ordine: ant. sinistra, ant. destra, post. sinistra,
 * post. destra. `x` pendenza laterale, `y` longitudinale: la ruota più alta ha margine zero.
 */
fun wheelCorrection(x: Float, y: Float): List<Float> {
    // Each entry is the relative height of one wheel built from the two slopes; the maximum is the
    // highest wheel, and every other wheel gets half its gap to it. Example x=4, y=0: raw [-4, 4,
    // -4, 4], max 4, result [4, 0, 4, 0], so both left wheels need raising.
    val raw = listOf(-x + y, x + y, -x - y, x - y)
    val maximum = raw.max()
    return raw.map { (maximum - it) / 2f }
}

/** Pendenza eccedente sulle quattro ruote, scalata sul suo valore massimo. */
fun wheelExcess(x: Float, y: Float): List<Float> {
    // Only slope beyond the tolerance counts; within it magnitude is 0 and every result is 0,
    // which LevelScreen reads as level.
    val magnitude = (hypot(x, y) - LEVEL_TOLERANCE).coerceAtLeast(0f)
    val corrections = wheelCorrection(x, y)
    val maximum = corrections.max()
    // Rescales so the largest correction equals the excess slope; the maximum == 0 check covers x
    // = y = 0. Example x=3, y=4: hypot 5, magnitude 3, corrections [3, 0, 7, 3] become about
    // [1.29, 0, 3, 1.29].
    return corrections.map { if (maximum == 0f) 0f else it * magnitude / maximum }
}

/**
 * Green to yellow up to 2, yellow to amber up to 4, then amber to red, reaching full red at 9; for
 * example 3 sits halfway between yellow and amber. The middle band needs no clamp because its
 * bounds already keep the fraction in 0..1.
 */
private fun wheelColor(excess: Float): Color = when {
    excess <= LEVEL_TOLERANCE -> lerp(Flat, Yellow, (excess / LEVEL_TOLERANCE).coerceIn(0f, 1f))
    excess <= LEVEL_TOLERANCE * 2f -> lerp(Yellow, Amber, (excess - LEVEL_TOLERANCE) / LEVEL_TOLERANCE)
    else -> lerp(Amber, Red, ((excess - LEVEL_TOLERANCE * 2f) / 5f).coerceIn(0f, 1f))
}

@Composable
fun LevelScreen(activity: ComponentActivity, back: () -> Unit) {
    ImmersiveInstrument(activity, true)
    // Filtered tilt angles in radians, written by the sensor listener; null until the first usable
    // event, which keeps the screen in its waiting state.
    val angles = remember { mutableStateOf<Offset?>(null) }
    // Zero di calibrazione, sottratto agli angoli letti dal sensore.
    val zeroX = rememberSaveable { mutableFloatStateOf(0f) }
    val zeroY = rememberSaveable { mutableFloatStateOf(0f) }
    // The zero and the dialog flag are saveable and survive activity recreation, while angles uses
    // plain remember and starts empty again.
    val calibrating = rememberSaveable { mutableStateOf(false) }
    DisposableEffect(activity) {
        // Prefers the accelerometer and falls back to the gravity sensor; if neither exists
        // nothing is registered and angles stays null.
        val manager = activity.getSystemService(SensorManager::class.java)
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        // Local to this effect run. After a restart the first elapsed time is the whole event
        // timestamp, so alpha is close to 1 and the new sample is taken almost unchanged.
        var lastTimestamp = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val raw = Offset(event.values[0], event.values[1])
                val rawZ = event.values[2]
                val rotation = activity.windowManager.defaultDisplay.rotation
                // Remaps device axes to screen axes for the current display rotation, so x stays
                // lateral and y longitudinal as seen on screen; at ROTATION_90 the device y
                // reading becomes x.
                val axes = when (rotation) {
                    Surface.ROTATION_90 -> raw.y to -raw.x
                    Surface.ROTATION_180 -> -raw.x to -raw.y
                    Surface.ROTATION_270 -> -raw.y to raw.x
                    else -> raw.x to raw.y
                }
                val x = axes.first
                val y = axes.second
                // Taking abs gives the same angles whether the phone lies face up or face down.
                val z = abs(rawZ)
                // Readings whose total magnitude is under 4 m/s² are dropped, so the angles below
                // never come from a near-zero vector.
                if (hypot(x, hypot(y, z)) < 4f) return
                // Each angle is measured against the magnitude of the other two components, so a
                // phone flat on its back gives 0 for both, and x equal to that magnitude gives
                // π/4.
                val xAngle = atan2(x, hypot(y, z))
                val yAngle = atan2(y, hypot(x, z))
                val sample = Offset(xAngle, yAngle)
                angles.value = angles.value?.let {
                    // Elapsed seconds between events; a negative gap is clamped to 0, which makes
                    // alpha 0 and keeps the old value.
                    val elapsed = (event.timestamp - lastTimestamp).coerceAtLeast(0L) / 1_000_000_000.0
                    // Filtro passa-basso con costante di tempo di 190 ms.
                    val alpha = (1.0 - exp(-elapsed / 0.19)).toFloat()
                    // Events 20 ms apart give alpha ≈ 0.10, so each step moves about a tenth of
                    // the way to the new sample; the very first sample seeds the state directly
                    // through the elvis branch.
                    it + (sample - it) * alpha
                } ?: sample
                lastTimestamp = event.timestamp
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensor?.let { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        // Unregistering on dispose stops callbacks once the screen leaves composition or the
        // activity key changes.
        onDispose { manager.unregisterListener(listener) }
    }
    val held = angles.value
    val offset = held?.let {
        // Angles minus the zero become percent grade through tan × 100. Clamping the angle to ±1.4
        // rad keeps tan finite near 90°, and the grade is capped at ±200. Example: 0.02 rad gives
        // about 2%, the tolerance.
        val transverse = (tan((it.x - zeroX.floatValue).coerceIn(-1.4f, 1.4f)) * 100f).coerceIn(-200f, 200f)
        val longitudinal = (tan((it.y - zeroY.floatValue).coerceIn(-1.4f, 1.4f)) * 100f).coerceIn(-200f, 200f)
        Offset(transverse, longitudinal)
    }
    // Without a reading the excess is computed for zero slope and is all zeros, so bubbleLevel
    // also checks for a non-null offset to keep that case from showing as level.
    val excess = wheelExcess(offset?.x ?: 0f, offset?.y ?: 0f)
    val bubbleLevel = offset != null && excess.all { it == 0f }
    val wheelNames = listOf(
        tr("ant. sinistra"),
        tr("ant. destra"),
        tr("post. sinistra"),
        tr("post. destra"),
    )
    // Indices match the order returned by wheelCorrection and the tyre order in drawCamper; only
    // wheels above 0.015 are named.
    val wheelsToRaise = wheelNames.filterIndexed { index, _ -> excess[index] > 0.015f }
    val instruction = when {
        held == null -> tr("In attesa del sensore di inclinazione")
        bubbleLevel -> tr("Camper in piano")
        else -> tr("Alza ") +
            wheelsToRaise.joinToString(" · ").ifBlank {
                // If every nonzero excess is at most 0.015, the joined list is empty and the
                // single wheel with the largest excess is named instead.
                wheelNames[excess.indices.maxBy { excess[it] }]
            }
    }
    val readout = offset?.let {
        // Doubled percent signs print literally and %+ forces a sign, giving readouts such as
        // +3.5% and -1.2%; the decimal separator follows uiLocale().
        tr("Laterale %+.1f%%   ·   Longitudinale %+.1f%%").format(uiLocale(), it.x, it.y)
    } ?: tr("Posa il telefono in piano con il bordo alto verso il muso.")
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF102830), Night)))) {
        Column(
            Modifier
                .fillMaxSize()
                .displayCutoutPadding()
                .padding(top = 13.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(tr("Livella camper"), color = Frost, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(tr("Muso ↑"), color = Foam, fontSize = 12.sp)
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .pointerInput(Unit) { detectTapGestures(onLongPress = { calibrating.value = true }) }
                    .semantics {
                        contentDescription = tr("Sagoma del camper e bolla")
                        onLongClick(tr("Calibra livella")) {
                            calibrating.value = true
                            true
                        }
                    },
            ) {
                // The drawing lives in a 360×572 unit space; the smaller ratio keeps it whole, and
                // the origin centres the leftover space. Example: a 720×1000 canvas gives unit ≈
                // 1.748, originX ≈ 45.3 and originY 0.
                val unit = min(size.width / 360f, size.height / 572f)
                val originX = (size.width - 360f * unit) / 2f
                val originY = (size.height - 572f * unit) / 2f
                // Translating before scaling keeps the origin offsets in pixels, while everything
                // inside drawCamper uses design units.
                withTransform({ translate(originX, originY) }) {
                    withTransform({ scale(unit, unit, Offset.Zero) }) {
                        drawCamper(offset, excess)
                    }
                }
            }
            Text(
                instruction,
                Modifier.padding(horizontal = 12.dp),
                color = if (bubbleLevel) Flat else Frost,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                readout,
                Modifier.padding(horizontal = 10.dp),
                color = Foam,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                tr("Tolleranza 2% · tieni premuta la bolla per calibrare"),
                color = Foam,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Placed after the Column in the Box, so it is drawn above the content at the top-left
        // corner.
        InstrumentBack(back, Modifier.align(Alignment.TopStart))
    }
    if (calibrating.value) {
        // Confirm stores the current filtered angles, in radians, as the zero and stays disabled
        // until a reading exists. Dismiss resets the zero to 0, and tapping outside only closes.
        // The zero shifts only what is displayed, never the sensor angles.
        AlertDialog(
            onDismissRequest = { calibrating.value = false },
            title = { Text(tr("Zero della livella")) },
            text = { Text(tr("Accetti la posizione attuale come piano di riferimento sullo stabile. La pendenza reale non viene modificata.")) },
            confirmButton = {
                Button(
                    enabled = angles.value != null,
                    onClick = {
                        angles.value?.let {
                            zeroX.floatValue = it.x
                            zeroY.floatValue = it.y
                        }
                        calibrating.value = false
                    },
                ) { Text(tr("Azzera")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        zeroX.floatValue = 0f
                        zeroY.floatValue = 0f
                        calibrating.value = false
                    },
                ) { Text(tr("Ripristina")) }
            },
        )
    }
}

/**
 * Paint order sets the layering: tyres first so the body paints over any overlap, then body
 * details, then the bubble on top. corrections must hold four values in front-left, front-right,
 * rear-left, rear-right order.
 */
private fun DrawScope.drawCamper(tilt: Offset?, corrections: List<Float>) {
    val body = Path().apply {
        moveTo(122f, 16f)
        cubicTo(139f, 4f, 222f, 4f, 238f, 16f)
        quadraticTo(272f, 34f, 278f, 72f)
        lineTo(285f, 155f)
        quadraticTo(302f, 174f, 301f, 198f)
        lineTo(301f, 530f)
        quadraticTo(300f, 557f, 274f, 561f)
        lineTo(87f, 561f)
        quadraticTo(61f, 557f, 60f, 530f)
        lineTo(60f, 198f)
        quadraticTo(59f, 174f, 76f, 155f)
        lineTo(82f, 72f)
        quadraticTo(88f, 34f, 122f, 16f)
        close()
    }
    // Tyre top-left corners in wheelCorrection order: left column at x=27, right at 304, front row
    // at y=100, rear row at 431. Without a tilt every tyre is drawn in a neutral grey.
    listOf(Offset(27f, 100f), Offset(304f, 100f), Offset(27f, 431f), Offset(304f, 431f))
        .forEachIndexed { index, topLeft ->
            val color = if (tilt == null) Color(0xFF71938E) else wheelColor(corrections[index])
            // A faint halo larger than the tyre, then a dark tyre body, then the coloured outline
            // inset by 2 units.
            drawRoundRect(
                color.copy(alpha = 0.15f),
                topLeft - Offset(9f, 6f),
                Size(47f, 84f),
                CornerRadius(16f, 16f),
            )
            drawRoundRect(Night, topLeft, Size(30f, 72f), CornerRadius(10f, 10f))
            drawRoundRect(
                color,
                topLeft + Offset(2f, 2f),
                Size(26f, 68f),
                CornerRadius(8f, 8f),
                style = Stroke(3.5f),
            )
            // Five tread lines, for tick 1 to 5, sitting 20 to 52 units below the tyre top.
            for (tick in 1 until 6) {
                val tickY = topLeft.y + 12f + tick * 8f
                drawLine(
                    color.copy(alpha = 0.65f),
                    Offset(topLeft.x + 7f, tickY),
                    Offset(topLeft.x + 23f, tickY),
                    2f,
                )
            }
        }
    drawPath(
        body,
        Brush.verticalGradient(listOf(Color(0xFFF0F4EA), Color(0xFFB7CFCA)), 12f, 565f),
    )
    drawPath(body, Color(0xFF6E9D98), style = Stroke(2f))
    drawRoundRect(Color(0xFFDFEDE8), Offset(77f, 176f), Size(206f, 360f), CornerRadius(25f, 25f))
    drawRoundRect(
        Color(0xFF96B8B3),
        Offset(85f, 184f),
        Size(190f, 344f),
        CornerRadius(21f, 21f),
        style = Stroke(1.8f),
    )
    drawRoundRect(Color(0xFF167D7A), Offset(70f, 194f), Size(8f, 322f), CornerRadius(4f, 4f))
    drawRoundRect(Color(0xFF167D7A), Offset(281f, 194f), Size(8f, 322f), CornerRadius(4f, 4f))
    drawRoundRect(Color(0xFF284953), Offset(293f, 222f), Size(7f, 218f), CornerRadius(3f, 3f))
    // Windscreen outline with its curved top and bottom edges, filled with a diagonal gradient
    // below.
    val windshield = Path().apply {
        moveTo(104f, 62f)
        quadraticTo(180f, 34f, 256f, 62f)
        lineTo(269f, 120f)
        quadraticTo(180f, 100f, 91f, 120f)
        close()
    }
    drawPath(
        windshield,
        Brush.linearGradient(listOf(Color(0xFF17363F), Color(0xFF43828B)), Offset(116f, 56f), Offset(216f, 129f)),
    )
    drawLine(Color(0xFF7EB0AD), Offset(180f, 52f), Offset(180f, 108f), 2f)
    drawRoundRect(Color(0xFF193842), Offset(54f, 120f), Size(23f, 35f), CornerRadius(8f, 8f))
    drawRoundRect(Color(0xFF193842), Offset(283f, 120f), Size(23f, 35f), CornerRadius(8f, 8f))
    drawRoundRect(Frost, Offset(101f, 28f), Size(30f, 9f), CornerRadius(4f, 4f))
    drawRoundRect(Frost, Offset(229f, 28f), Size(30f, 9f), CornerRadius(4f, 4f))
    drawRoundRect(Color(0xFFD76366), Offset(88f, 541f), Size(31f, 8f), CornerRadius(3f, 3f))
    drawRoundRect(Color(0xFFD76366), Offset(241f, 541f), Size(31f, 8f), CornerRadius(3f, 3f))
    drawRoundRect(Color(0xFF284E56), Offset(143f, 149f), Size(74f, 44f), CornerRadius(8f, 8f))
    drawRoundRect(
        Color(0xFF729E9E),
        Offset(150f, 156f),
        Size(60f, 30f),
        CornerRadius(5f, 5f),
        style = Stroke(2f),
    )
    drawRoundRect(Color(0xFFA0BCB5), Offset(135f, 472f), Size(90f, 32f), CornerRadius(7f, 7f))
    repeat(5) {
        drawLine(Color(0xFF5E8F8E), Offset(145f, 478f + it * 5f), Offset(215f, 478f + it * 5f), 1.5f)
    }
    // Called last so the bubble dial sits over the body.
    drawBubble(tilt)
}

/** Elimina il passaggio 360°/0° senza alterare movimenti ordinari tra 0° e 359°. */
fun headingDelta(previous: Float, observed: Float): Float {
    // The two % steps bring the result into [-180, 180), because Kotlin % keeps the sign of the
    // dividend. Example: previous 350, observed 10 gives -160, then 200, then 20. An exact 180°
    // turn gives -180.
    return ((observed - previous + 180f) % 360f + 360f) % 360f - 180f
}

private fun DrawScope.drawBubble(tilt: Offset?) {
    val center = Offset(180f, 286f)
    val radius = 77f
    drawCircle(Color(0xFF507878), radius + 6f, center)
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFF1D6664), Color(0xFF0B343D)), center, radius),
        radius,
        center,
    )
    drawCircle(Color(0xFF85B8AD), 62f, center, style = Stroke(1.5f))
    // This ring holds the whole bubble while the tilt is within the 2% tolerance: 2 × 4.25 = 8.5
    // units out plus the 15 radius is 23.5, inside 24.
    drawCircle(Color(0xFFACE7D5), 24f, center, style = Stroke(2f))
    drawLine(Color(0xFF609E97), center - Offset(61f, 0f), center + Offset(61f, 0f), 1f)
    drawLine(Color(0xFF609E97), center - Offset(0f, 61f), center + Offset(0f, 61f), 1f)
    tilt?.let {
        val magnitude = hypot(it.x, it.y)
        // Below 12% the bubble moves 51/12 ≈ 4.25 units per percent, so 6% puts it 25.5 units out.
        // From 12% up it stays at 51 units and shows only direction. 51 plus the 15 radius stays
        // inside the 77 dial. y is negated, since screen y grows toward the tail, so the bubble
        // drifts toward the raised side.
        val bubble = center + Offset(it.x, -it.y) * (51f / max(magnitude, 12f))
        // Same threshold as wheelExcess, so the bubble turns green exactly when every wheel excess
        // is zero.
        val bubbleColor = if (magnitude <= LEVEL_TOLERANCE) Flat else Color(0xFFF6DF99)
        // The gradient centre is shifted up-left by (4, 5) from the bubble centre, putting the
        // brightest spot off-centre.
        drawCircle(
            Brush.radialGradient(listOf(Frost, bubbleColor, Color(0xFF428E78)), bubble - Offset(4f, 5f), 24f),
            15f,
            bubble,
        )
        drawCircle(Frost.copy(alpha = 0.75f), 15f, bubble, style = Stroke(1.3f))
    }
}
