/*
 * Three small Compose screens share this file: a button that asks for location permission, a
 * scrolling one-line banner that counts the days to upcoming deadlines, and a torch toggle.
 * CompassLocationButton keeps a granted flag in remembered state and rechecks it when the
 * permission launcher returns, so the button disappears once access is given. UpcomingBanner
 * builds one text line from the trip list and the vehicle fields and hands it to MarqueeLine,
 * which scrolls it sideways. TorchScreen picks a flash-capable camera once per CameraManager,
 * flips its torch on each click, and switches it off on disposal if it was left on.
 */
package it.oblania.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.temporal.ChronoUnit

private fun hasLocationPermission(context: Context) =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
@Composable
fun CompassLocationButton() {
    val context = LocalContext.current

    var granted by remember {
        mutableStateOf(hasLocationPermission(context))
    }

    // The callback ignores the per-permission result map and rechecks only fine location, so
    // granting just coarse location leaves the button visible.
    val onResult = remember(context) {
        { _: Map<String, Boolean> -> granted = hasLocationPermission(context) }
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), onResult
    )

    if (!granted) {
        // Remembered per launcher so TextButton receives the same lambda instance across
        // recompositions.
        val onClick = remember(launcher) {
            {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }

        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(tr("Abilita la posizione per la direzione GPS")) }
    }
}

@Composable
fun MarqueeLine(text: String) {
    // softWrap false and maxLines 1 keep the text on a single line, and Clip overflow cuts it off
    // without an ellipsis so the marquee can scroll the whole string.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 7.dp)
            .basicMarquee(),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
fun UpcomingBanner(trips: List<Trip>, vehicle: Vehicle) {

    val today = today()

    // Earliest non-archived trip starting today or later
    val nextTrip = trips
        .filter { !it.archived }
        .mapNotNull { trip ->
            date(trip.startDate)?.let { it to trip.name }
        }
        .filter { it.first >= today }
        .minByOrNull { it.first }

    // When this gives null, serviceDue stays null and the service item is shown as not set.
    val lastService = date(vehicle.get("Ultimo tagliando"))

    val serviceDue = lastService?.let {

        // Service interval in months, 12 when missing or out of range
        val months = vehicle.get("Intervallo tagliando")
            ?.toLongOrNull()
            ?.takeIf { v -> v in 1..120 } ?: 12

        // For example, an interval of "18" puts the due date 18 months after the last service,
        // while "0", "200" or "abc" fall back to 12 months.
        it.plusMonths(months)
    }

    // Each pair is a label and a due date in fixed order. An upcoming trip's own name becomes the
    // label and is still passed through tr below. With no upcoming trip, the holiday label is kept
    // with a null date, so the entry still appears as not set.
    val items = listOf(
        nextTrip?.let { it.second to it.first } ?: ("Vacanza" to null),
        "Bollo" to date(vehicle.get("Scadenza bollo")),
        "RCA" to date(vehicle.get("Scadenza RCA")),
        "Tagliando" to serviceDue
    )

    // All four entries are joined into one string with a wide bullet separator, so the marquee
    // scrolls them as a single line.
    val banner = items.joinToString("    •    ") { (label, due) ->

        val status = when {

            due == null -> tr("da impostare")

            else -> {

                // This is a signed day count from today to due. Due tomorrow gives 1, and due
                // three days ago gives -3, which the else branch shows as 3 after negation.
                val days = ChronoUnit.DAYS.between(today, due)

                when {

                    days == 0L -> tr("oggi")

                    days > 0 -> tr("tra %1\$s g", days)

                    else -> tr("scaduto da %1\$s g", -days)

                }

            }

        }

        "${tr(label)} · $status"

    }

    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        MarqueeLine(banner)
    }
}

@Composable
fun TorchScreen() {
    val context = LocalContext.current
    val manager = remember(context) { context.getSystemService(CameraManager::class.java) }

    // First camera that has a flash unit, or null if none or the lookup fails
    val camera = remember(manager) {
        runCatching {
            // Compared with true because get returns a nullable Boolean, so a missing key counts
            // as no flash.
            manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        }.getOrNull()
    }

    // on changes only through this screen's click handler, so torch changes made elsewhere are not
    // reflected.
    var on by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // Turn the torch off when leaving the screen
    DisposableEffect(camera) {
        onDispose {
            // This only turns off a torch that this screen's state says is on. Any exception
            // during disposal is discarded.
            if (on && camera != null) runCatching { manager.setTorchMode(camera, false) }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val onClick = remember(manager, camera) {
            {
                // on flips only after setTorchMode returns, so a throwing call keeps the old state
                // and sets failed. A later successful click clears failed again.
                failed = runCatching {
                    manager.setTorchMode(
                        requireNotNull(camera),
                        !on
                    )
                    on = !on
                }.isFailure
            }
        }
        Button(onClick = onClick, enabled = camera != null) {
            Text(if (on) tr("Spegni torcia") else tr("Accendi torcia"))
        }

        // The message shows both when no flash camera was found and after the latest toggle
        // attempt threw.
        if (camera == null || failed) Text(tr("Torcia non disponibile"))
    }
}
