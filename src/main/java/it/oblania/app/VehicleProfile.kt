/*
 * Derives reminders for a vehicle and renders parts of the vehicle profile screen: summary cards,
 * editing controls and an adjustable cover photo. Vehicle data is a string-keyed map. Reminders
 * read dates and the service interval from that map. The edit flow copies selected keys into a
 * draft HashMap held in MutableState, changes it through editField, validates it with
 * profileProblem and writes it back in saveProfile through a save function the caller supplies.
 * Cover framing (rotation, zoom, x and y offset) is also stored as string entries; CoverFrame
 * reads them, and dragging and CoverControls write them through callbacks.
 */
package it.oblania.app

import java.time.LocalDate
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider

// Builds the reminder list for a vehicle: service, insurance and tax
// deadlines, plus suspended-insurance notices for paused vehicles' upcoming trips.
fun vehicleReminders(vehicle: Vehicle, trips: List<Trip>, now: LocalDate): List<Reminder> {
    val reminders = mutableListOf<Reminder>()

    // Service interval in months; out-of-range or missing values fall back to a year
    val intervalMonths = vehicle["Intervallo tagliando"].toLongOrNull()
        ?.takeIf { it in 1..120 } ?: 12L
    // No service reminder is made when the last-service date is missing or unparseable. Otherwise
    // the due date is the last service plus the interval, so an interval of 18 gives a due date 18
    // months later.
    date(vehicle["Ultimo tagliando"])?.let { lastService ->
        addExpiry(now, reminders, "Tagliando camper", lastService.plusMonths(intervalMonths))
    }

    // Insurance and tax due dates go to addExpiry as they are; a null date adds nothing.
    addExpiry(now, reminders, "Assicurazione RCA", date(vehicle["Scadenza RCA"]))
    addExpiry(now, reminders, "Bollo camper", date(vehicle["Scadenza bollo"]))

    if (vehicle.paused) {
        // Archived trips are skipped. A remaining trip gets a notice when it starts between today
        // and 14 days ahead, both ends included: a start 14 days out is included and one 15 days
        // out is not.
        trips.filterNot { it.archived }.forEach { trip ->
            date(trip.startDate)?.let { startingDate ->
                if (!startingDate.isBefore(now) &&
                    !startingDate.isAfter(now.plusDays(14))) {
                    // The key combines the trip, its start date and the suspension date, so a
                    // changed start or a new suspension date gives a different key.
                    val key = "rca/${trip.id}/$startingDate/${vehicle["Sospesa dal"]}"
                    reminders += Reminder(
                        key,
                        "Riattiva la RCA",
                        tr(
                            "Partenza per %1\$s il %2\$s. La polizza risulta sospesa.",
                            trip.name, startingDate.display()
                        )
                    )
                }
            }
        }
    }
    return reminders
}

// Adds a reminder once the due date is within 30 days or already past
private fun addExpiry(
    now: LocalDate,
    reminders: MutableList<Reminder>,
    type: String,
    dueDate: LocalDate?
) {
    // Day 30 counts. With a due date exactly 30 days away, due minus 30 equals now, isBefore is
    // false and the reminder is added; at 31 days the function returns.
    if (dueDate == null || now.isBefore(dueDate.minusDays(30))) return

    // A due date of today counts as upcoming, not expired, because isBefore(now) is false on the
    // same day.
    val state = if (dueDate.isBefore(now)) {
        "Scaduto il"
    } else {
        "Scadenza il"
    }
    // The state is part of the key, so once the date passes, the key switches from the upcoming
    // form to the expired form.
    reminders += Reminder(
        "$type/$dueDate/$state",
        type,
        "$state ${dueDate.display()}"
    )
}

/**
 * These one-line helpers only read or write the value held by the given state.
 */
private fun isPanelOpen(state: MutableState<Boolean>) = state.value

private fun setPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun fieldsValue(state: MutableState<HashMap<String, String>>) = state.value

private fun messageText(state: MutableState<String>) = state.value

private fun selectedIndex(state: MutableIntState) = state.intValue

private fun isEditOpen(state: MutableState<Boolean>) = state.value

private fun setEditOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isSaveOpen(state: MutableState<Boolean>) = state.value

private fun setSaveOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun draftFields(state: MutableState<HashMap<String, String>>) = state.value

private fun searchText(state: MutableState<String>) = state.value

private fun nameText(state: MutableState<String>) = state.value

private fun dateText(state: MutableState<String>) = state.value

private fun kindText(state: MutableState<String>) = state.value

private fun noteText(state: MutableState<String>) = state.value

internal fun editField(fieldsState: MutableState<HashMap<String, String>>, messageState: MutableState<String>, key: String, value: String) {
    // A new HashMap is assigned instead of mutating the held one, because Compose would not see an
    // in-place change to the map as a state write. Clearing the message removes any earlier save
    // result or validation error as soon as the user types.
    fieldsState.value = HashMap(fieldsValue(fieldsState) + (key to value))
    messageState.value = ""
}

internal fun saveAndReport(save: ((Vehicle) -> Vehicle) -> Boolean, messageState: MutableState<String>, transform: (Vehicle) -> Vehicle): Boolean {
    // save receives the transform and reports success. The message reflects that outcome, and the
    // same Boolean is returned to the caller.
    val ok = save(transform)
    messageState.value = if (ok) tr("Salvato") else tr("Salvataggio non riuscito")
    return ok
}

@Composable
internal fun EditProfileButton(odometerState: MutableState<Boolean>, formState: MutableState<Boolean>, draftState: MutableState<HashMap<String, String>>, vehicle: Vehicle, messageState: MutableState<String>, keys: List<String>) {
    // Opening the form closes the panel held in odometerState and opens formState. It seeds the
    // draft with a copy of only those vehicle entries whose keys are in keys.
    Button(onClick = {
        setEditOpen(odometerState, false)
        setSaveOpen(formState, true)
        draftState.value = HashMap(vehicle.data.filterKeys { it in keys })
        messageState.value = ""
    }) {
        Text(tr("Modifica"))
    }
}

@Composable
internal fun CancelButton(odometerState: MutableState<Boolean>) {
    // Only closes the panel; the draft and the message stay as they are.
    TextButton(onClick = { setEditOpen(odometerState, false) }) {
        Text(tr("Annulla"))
    }
}

private fun selectIndex(index: Int, selectedIndex: MutableIntState) {
    selectedIndex.intValue = index
}

private fun onFieldEdited(key: String, fieldsState: MutableState<HashMap<String, String>>, messageState: MutableState<String>, value: String) {
    editField(fieldsState, messageState, key, value)
}

internal fun saveProfile(mileageOnly: Boolean, keys: List<String>, fieldsState: MutableState<HashMap<String, String>>, messageState: MutableState<String>, save: ((Vehicle) -> Vehicle) -> Boolean, panelOpenState: MutableState<Boolean>) {
    // If validation fails, the message shows the error, nothing is saved and the panel stays open.
    val error = profileProblem(fieldsValue(fieldsState), mileageOnly)
    if (error != null) {
        messageState.value = error
    } else {
        val kept = fieldsValue(fieldsState)
            .mapValues { it.value.trim() } - keys.toSet()
        val mileage = kept["Chilometri"].orEmpty()
        // In mileage-only mode only Chilometri is written, and the other draft entries are
        // ignored.
        val input = if (mileageOnly) mapOf("Chilometri" to mileage) else kept
        // The transform runs against the vehicle that save passes in, so the comparisons below use
        // that vehicle's stored values. Example: stored 12000 with a date and a saved 12000 gives
        // no new date; a saved 12500 sets Km aggiornati to today. A blank mileage never sets the
        // date.
        val ok = saveAndReport(save, messageState) {
            // Stamp the mileage date when the mileage changed or was never dated
            val dated = if ((mileageOnly || mileage != it["Chilometri"] || it["Km aggiornati"].isBlank()) && mileage.isNotBlank()) input + ("Km aggiornati" to today().toString()) else input
            // Entries in dated overwrite entries of the same name in the vehicle data; keys not in
            // dated keep their stored values.
            it.copy(data = it.data + dated)
        }
        // The panel closes only after a successful save; on failure it stays open with the failure
        // message visible.
        if (ok) setPanelOpen(panelOpenState, false)
    }
}

internal fun chooseDraft(value: String, choiceState: MutableState<String>, messageState: MutableState<String>) {
    // Choosing a value also clears the message, as editField does.
    choiceState.value = value
    messageState.value = ""
}

internal fun openUri(context: Context, uri: Uri) {
    // Any exception from startActivity is discarded, for example ActivityNotFoundException when no
    // app handles the link, so the tap then does nothing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

/**
 * Checks run in order and the first failure's message is returned; null means valid. With
 * editingMileage only mileage is checked, and it is required. Otherwise each other field is
 * checked only when it is not blank.
 */
internal fun profileProblem(fields: Map<String, String>, editingMileage: Boolean): String? {
    val mileage = fields["Chilometri"].orEmpty()
    val year = fields["Anno"].orEmpty()
    val interval = fields["Intervallo tagliando"].orEmpty()
    val height = fields["Altezza al primo asse (cm)"].orEmpty()
    val axles = fields["Numero assi"].orEmpty()
    if (mileage.isNotBlank() || editingMileage) {
        val value = mileage.toLongOrNull()
        // A blank mileage while editingMileage fails here because toLongOrNull gives null.
        // Negative numbers also fail; zero passes.
        if (value == null || value < 0) return tr("Inserisci un chilometraggio valido")
    }
    // Non-numeric text gives null, which is in no range, so it fails like an out-of-range number.
    // The upper bound is next year, so a year two years ahead fails.
    if (!editingMileage && year.isNotBlank() && year.toIntOrNull() !in 1900..(today().year + 1)) {
        return tr("Inserisci un anno valido")
    }
    if (!editingMileage && interval.isNotBlank() && interval.toIntOrNull() !in 1..120) {
        return tr("Inserisci un intervallo da 1 a 120 mesi")
    }
    // Height and axle count share one error message.
    if (!editingMileage && height.isNotBlank() && height.toIntOrNull() !in 1..500) {
        return tr("Controlla altezza al primo asse e numero di assi")
    }
    if (!editingMileage && axles.isNotBlank() && axles.toIntOrNull() !in 2..9) {
        return tr("Controlla altezza al primo asse e numero di assi")
    }
    return null
}

/**
 * Returns blank when date gives null for the stored value.
 */
private fun vehicleSummaryDue(vehicle: Vehicle, key: String) = date(vehicle[key])?.display().orEmpty()

@Composable
private fun VehicleSummary(vehicle: Vehicle) {
    fun due(key: String) = vehicleSummaryDue(vehicle, key)

    // The number is grouped per uiLocale, so 12345 becomes 12,345 km in a locale that uses commas.
    // Non-numeric text leaves the value blank, so the fallback text is shown.
    val mileage = vehicle["Chilometri"]
        .toLongOrNull()
        ?.let { value -> "%,d km".format(uiLocale(), value) }
        .orEmpty()
    val topheight = vehicle["Altezza al primo asse (cm)"]
        .takeIf { it.isNotBlank() }
        ?.plus(" cm")
        .orEmpty()
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Text("${tr("Chilometri")}: ${mileage.ifBlank { tr("non impostati") }}")
        Text("${tr("Altezza al primo asse (cm)")}: ${topheight.ifBlank { tr("non impostata") }}")
    }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Text("${tr("Km aggiornati")}: ${due("Km aggiornati").ifBlank { tr("non impostati") }}")
    }
}

@Composable
internal fun ColumnScope.VehicleCard(
    vehicle: Vehicle,
    vehicleType: String,
    groundClearance: String,
) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            listOf(vehicle["Marca"], vehicle["Modello"]).joinToString(" "),
            style = MaterialTheme.typography.titleLarge
        )
        // Blank parts are dropped, so a missing year or type leaves no stray separator; if both
        // are blank the line is not shown.
        val kind = listOf(vehicle["Anno"], vehicleType).filter(String::isNotBlank).joinToString(" · ")
        if (kind.isNotBlank()) Text(kind, style = MaterialTheme.typography.bodyMedium)
        VehiclePlate(vehicle["Paese targa"], vehicle["Targa"])
        // SummaryLine hides any row whose value is blank, so unset fields leave no empty rows.
        SummaryLine("Casa", vehicle["Casa"])
        SummaryLine(tr("Altezza al primo asse"), groundClearance)
        SummaryLine("Numero assi", vehicle["Numero assi"])
        SummaryLine(tr("Chilometri aggiornati"), vehicleSummaryDue(vehicle, "Km aggiornati"))
    }
}

@Composable
internal fun ColumnScope.MaintenanceCard(vehicle: Vehicle) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("Manutenzione e scadenze"), style = MaterialTheme.typography.titleMedium)
        SummaryLine("Ultimo tagliando", vehicleSummaryDue(vehicle, "Ultimo tagliando"))
        // A blank interval shows 12 months, the same fallback vehicleReminders uses. A stored
        // value outside 1 to 120 is shown as stored here, even though the reminders fall back to
        // 12 for it.
        SummaryLine("Intervallo tagliando", tr("%1\$s mesi", vehicle["Intervallo tagliando"].ifBlank { "12" }))
        SummaryLine("Scadenza RCA", vehicleSummaryDue(vehicle, "Scadenza RCA"))
        // Shown only for paused vehicles. With no parsable suspension date it shows a plain yes.
        if (vehicle.paused) SummaryLine(tr("Polizza sospesa"), vehicleSummaryDue(vehicle, "Sospesa dal").ifBlank { tr("Sì") })
        SummaryLine(tr("Ultimo pagamento bollo"), vehicleSummaryDue(vehicle, "Ultimo pagamento bollo"))
        SummaryLine("Scadenza bollo", vehicleSummaryDue(vehicle, "Scadenza bollo"))
    }
}

@Composable
private fun SummaryLine(label: String, value: String) {
    // Returning early emits nothing, not even the label.
    if (value.isBlank()) return
    Column {
        Text(tr(label), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
internal fun ProfileInput(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(tr(label)) }, singleLine = true)
}

// Only http(s) links with a non-blank host are accepted.
fun webLink(value: String): Uri? = Uri.parse(value.trim()).takeIf {
    // The input is trimmed before parsing. The scheme comparison is exact, so an uppercase scheme
    // gives null.
    it.scheme in listOf("https", "http") && !it.host.isNullOrBlank()
}

@Composable
fun ProfilePhoto(
    value: String,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(160.dp),
    contentScale: ContentScale = ContentScale.Fit,
    description: String = "Foto"
) {
    // A blank value draws nothing.
    if (value.isBlank()) return
    val context = LocalContext.current
    // produceState is keyed on value, so a new value restarts decoding on the IO dispatcher. No
    // image is drawn until decoding finishes, or at all if decoding gives null.
    val bitmap by produceState<Bitmap?>(null, value) {
        this.value = withContext(Dispatchers.IO) { decodeProfileBitmap(value, context) }
    }
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), description, modifier, contentScale = contentScale)
    }
}

@Composable
internal fun CoverFrame(data: Map<String, String>, adjusting: Boolean, onTap: () -> Unit, onEdit: (String, String) -> Unit) {
    // Rotation is not clamped. Zoom is held within the cover bounds and each offset within half
    // the frame either way, so out-of-range stored values still render inside these limits.
    val rotation = data["Foto rotazione"]?.toFloatOrNull() ?: 0f
    val zoom = (data["Foto zoom"]?.toFloatOrNull() ?: 1f).coerceIn(PROFILE_COVER_MIN_ZOOM, PROFILE_COVER_MAX_ZOOM)
    val offsetX = (data["Foto x"]?.toFloatOrNull() ?: 0f).coerceIn(-.5f, .5f)
    val offsetY = (data["Foto y"]?.toFloatOrNull() ?: 0f).coerceIn(-.5f, .5f)
    val hasPhoto = data["Foto"].orEmpty().isNotBlank()
    // pointerInput(Unit) is never restarted, so the drag handler reads the offset and the callback
    // through these updated states to see their latest values.
    val currentOffset by rememberUpdatedState(offsetX to offsetY)
    val currentOnEdit by rememberUpdatedState(onEdit)
    val interaction = when {
        adjusting && hasPhoto -> Modifier.pointerInput(Unit) {
            var start = 0f to 0f
            // A drag starts from the current stored offset and adds each move as a fraction of the
            // frame size. For example, a 100 px drag right in a 400 px wide frame, starting at 0,
            // gives 0.25. Both keys are written on every move.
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
        // While adjusting without a photo the frame takes no input; outside adjust mode a tap
        // calls onTap.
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
        // A decorative wave across the lower part of the frame, filled with the primary colour at
        // low alpha.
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
        // The mark is dimmed when a photo is drawn over it.
        Image(painterResource(R.drawable.nomad_whale_mark), null, Modifier.size(104.dp).alpha(if (hasPhoto) .25f else .8f))
        if (hasPhoto) {
            // Offsets are turned back into pixels by multiplying by the layer size, the reverse of
            // the conversion in the drag handler.
            ProfilePhoto(data["Foto"].orEmpty(), Modifier.fillMaxSize().graphicsLayer { rotationZ = rotation; scaleX = zoom; scaleY = zoom; translationX = offsetX * size.width; translationY = offsetY * size.height }, description = tr("Foto del camper"))
        } else if (!adjusting) {
            Text(tr("Aggiungi foto del camper"), Modifier.align(Alignment.BottomCenter).padding(14.dp), color = scheme.onSecondaryContainer, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
internal fun CoverControls(data: Map<String, String>, set: (String, String) -> Unit) {
    val rot = data["Foto rotazione"]?.toFloatOrNull() ?: 0f
    val zoom = (data["Foto zoom"]?.toFloatOrNull() ?: 1f)
        .coerceIn(PROFILE_COVER_MIN_ZOOM, PROFILE_COVER_MAX_ZOOM)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rotation steps by 90 degrees and wraps, so 270 becomes 0.
        OutlinedButton(onClick = { set("Foto rotazione", ((rot + 90f) % 360f).toString()) }, content = `ComposableSingletons$VehicleProfileLabels`.rotatePhotoLabel)
        // Clearing the cover keys restores the default framing.
        TextButton(onClick = {
            listOf("Foto rotazione", "Foto zoom", "Foto x", "Foto y").forEach { set(it, "") }
        }, content = `ComposableSingletons$VehicleProfileLabels`.resetFramingLabel)
    }
    Text(tr("Zoom · trascina la foto per centrarla"), style = MaterialTheme.typography.labelMedium)
    // The slider range matches the zoom clamp, so the handle always stays within its track.
    Slider(
        value = zoom,
        onValueChange = { set("Foto zoom", it.toString()) },
        valueRange = PROFILE_COVER_MIN_ZOOM..PROFILE_COVER_MAX_ZOOM
    )
}

/**
 * These bounds are shared by the zoom clamp in CoverFrame and CoverControls and by the slider
 * range; 1 means no enlargement.
 */
internal const val PROFILE_COVER_MIN_ZOOM = 1f
internal const val PROFILE_COVER_MAX_ZOOM = 3f
