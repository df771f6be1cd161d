/*
 * Keeps a compass reading in Compose state, but only while the activity is resumed. An observer
 * mirrors the lifecycle into a flag, and the effect keyed on that flag opens a CompassSession. It
 * then polls read() every 40 ms and closes the session when the loop is cancelled. Helpers decide
 * whether a GPS fix's course is usable and wrap angles into the range 0 to 360.
 */
package it.oblania.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

/**
 * A course counts only at 2 m/s or more, with a fix no older than 10 s and not from the future,
 * and a bearing error of 30 degrees or less when one is given. For example, speed 2.5, no error
 * and age 3000 pass, while speed 1.9 or error 35 fail.
 */
internal fun canUseCourse(speed: Float, error: Float?, ageMillis: Long): Boolean =
    speed.isFinite() && speed >= 2f && ageMillis in 0..10_000 &&
        (error == null || error.isFinite() && error in 0f..30f)

@Composable
internal fun rememberCompassHeading(activity: ComponentActivity): CompassState {
    // Tie the session to RESUMED so sensors + GPS stop in the background and the
    // loop below is cancelled before the session it reads is closed.
    val visible = remember(activity) {
        mutableStateOf(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, _ ->
            visible.value = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }
    val state = remember { mutableStateOf(CompassState(null, tr("Lettura dei sensori…"))) }
    // A change in visibility cancels the running loop, so its finally closes the session, and then
    // restarts the effect, which exits at once when hidden.
    LaunchedEffect(activity, visible.value) {
        if (!visible.value) return@LaunchedEffect
        val session = CompassSession(activity)
        session.start()
        try {
            while (true) {
                state.value = session.read()
                delay(40)
            }
        } finally {
            session.close()
        }
    }
    return state.value
}

/**
 * Kotlin's % keeps the dividend's sign, so the second +360 and % are needed: -90 gives 270 and 725
 * gives 5.
 */
internal fun normalizeHeading(angle: Float): Float =
    ((angle % 360f) + 360f) % 360f
