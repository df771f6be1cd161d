package it.oblania.app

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

private fun editField(fieldsState: MutableState<HashMap<String, String>>, messageState: MutableState<String>, key: String, value: String) {
    // A fresh map is built instead of changing the held one, so the state always receives a new
    // value. The message is cleared so an earlier error or "saved" note stops showing once the
    // user edits.
    fieldsState.value = HashMap(fieldsValue(fieldsState) + (key to value))
    messageState.value = ""
}

private fun saveAndReport(save: ((Vehicle) -> Vehicle) -> Boolean, messageState: MutableState<String>, transform: (Vehicle) -> Vehicle): Boolean {
    val ok = save(transform)
    messageState.value = if (ok) tr("Salvato") else tr("Salvataggio non riuscito")
    return ok
}

@Composable
private fun SaveButton(editOpenState: MutableState<Boolean>, saveOpenState: MutableState<Boolean>, draftState: MutableState<HashMap<String, String>>, vehicle: Vehicle, messageState: MutableState<String>, keys: List<String>) {
    Button(onClick = {
        setEditOpen(editOpenState, false)
        setSaveOpen(saveOpenState, true)
        draftState.value = HashMap(vehicle.data.filterKeys { it in keys })
        messageState.value = ""
    }) {
        Text(tr("Modifica"))
    }
}

@Composable
private fun CancelButton(editOpenState: MutableState<Boolean>) {
    TextButton(onClick = { setEditOpen(editOpenState, false) }) {
        Text(tr("Annulla"))
    }
}

private fun selectIndex(index: Int, selectedIndex: MutableIntState) {
    selectedIndex.intValue = index
}

private fun onFieldEdited(key: String, fieldsState: MutableState<HashMap<String, String>>, messageState: MutableState<String>, value: String) {
    editField(fieldsState, messageState, key, value)
}

private fun saveProfile(mileageOnly: Boolean, keys: List<String>, fieldsState: MutableState<HashMap<String, String>>, messageState: MutableState<String>, save: ((Vehicle) -> Vehicle) -> Boolean, panelOpenState: MutableState<Boolean>) {
    val error = profileProblem(fieldsValue(fieldsState), mileageOnly)
    if (error != null) {
        messageState.value = error
    } else {
        // Values are trimmed, and every key listed in keys is dropped before merging.
        val kept = fieldsValue(fieldsState)
            .mapValues { it.value.trim() } - keys.toSet()
        val current = kept["Chilometri"].orEmpty()
        // A mileage-only save writes just the mileage, so the other stored fields keep their
        // values.
        val input = if (mileageOnly) mapOf("Chilometri" to current) else kept
        val ok = saveAndReport(save, messageState) {
            // Stamp the mileage date when the mileage changed or was never dated
            val dated = if ((mileageOnly || current != it["Chilometri"] || it["Km aggiornati"].isBlank()) && current.isNotBlank()) input + ("Km aggiornati" to today().toString()) else input
            // The merge lets new entries win. Stored keys missing from the input are kept, so a
            // dropped key is never cleared.
            it.copy(data = it.data + dated)
        }
        // On failure the panel stays open with the error message.
        if (ok) setPanelOpen(panelOpenState, false)
    }
}

private fun chooseDraft(value: String, choiceState: MutableState<String>, messageState: MutableState<String>) {
    choiceState.value = value
    messageState.value = ""
}

private fun openUri(context: Context, uri: Uri) {
    // Any failure to start the activity, such as no app handling the URI, is swallowed, so nothing
    // happens.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

/**
 * Returns the first problem as a translated message, or null when the fields pass. When editing
 * mileage, only the mileage is checked, and it must be present. Otherwise blank fields are
 * skipped.
 */
private fun profileProblem(fields: Map<String, String>, editingMileage: Boolean): String? {
    val mileage = fields["Chilometri"].orEmpty()
    val year = fields["Anno"].orEmpty()
    val interval = fields["Intervallo tagliando"].orEmpty()
    val height = fields["Altezza al primo asse (cm)"].orEmpty()
    val axles = fields["Numero assi"].orEmpty()
    if (mileage.isNotBlank() || editingMileage) {
        val value = mileage.toLongOrNull()
        if (value == null || value < 0) return tr("Inserisci un chilometraggio valido")
    }
    // Accepts 1900 up to next year, so a model dated one year ahead still passes.
    if (!editingMileage && year.isNotBlank() && year.toIntOrNull() !in 1900..(today().year + 1)) {
        return tr("Inserisci un anno valido")
    }
    if (!editingMileage && interval.isNotBlank() && interval.toIntOrNull() !in 1..120) {
        return tr("Inserisci un intervallo da 1 a 120 mesi")
    }
    if (!editingMileage && height.isNotBlank() && height.toIntOrNull() !in 1..500) {
        return tr("Controlla altezza al primo asse e numero di assi")
    }
    // Height and axle errors share one message, so the user checks both fields.
    if (!editingMileage && axles.isNotBlank() && axles.toIntOrNull() !in 2..9) {
        return tr("Controlla altezza al primo asse e numero di assi")
    }
    return null
}

@Composable
private fun VehicleSummary(vehicle: Vehicle) {
    fun due(key: String) = date(vehicle[key])?.let { display(it) }.orEmpty()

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
