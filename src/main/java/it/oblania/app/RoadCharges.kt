/*
 * Computes trip fuel from distance and per-100 km consumption, converts road-charge lists to and
 * from JSON arrays, and renders an editable card of such charges. parseRoadCharges rebuilds
 * RoadCharge values from stored JSON and skips malformed entries, while encodeRoadCharges writes
 * the same four keys back, so the two must stay in step. RoadChargesContent shows only kinds whose
 * overnight flag matches its argument and keeps its add/edit and delete dialog state in saveable
 * state. It hands persistence to the onSave and onDelete callbacks and closes a dialog only when
 * the callback returns true.
 */
package it.oblania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import it.oblania.app.`ComposableSingletons$RoadChargesLabels` as Labels

/**
 * Returns null unless both inputs are positive; consumption is per 100 km, so 250 km at 6.0 gives
 * 250 * 0.06 = 15.0 liters.
 */
fun fuelLiters(km: Double?, consumption: Double?): Double? {
    if (km == null || consumption == null || km <= 0.0 || consumption <= 0.0) return null
    val liters = km * (consumption / 100.0)
    // Very large inputs can overflow to infinity, which yields null here rather than a number.
    return liters.takeIf { it.isFinite() && it > 0.0 }
}

fun parseRoadCharges(array: JSONArray?): List<RoadCharge> {
    if (array == null) return emptyList()
    // Collects ids already accepted, so a repeated id keeps only its first occurrence in the
    // array.
    val ids = mutableSetOf<Long>()
    return buildList {
        for (index in 0 until array.length()) {
            // Elements that are not objects give null and are skipped by the continue below.
            val json = array.optJSONObject(index)
            val charge = json?.let {
                // optLong gives 0 when the key is missing, and the id check further down rejects
                // 0.
                val id = it.optLong("id")
                // The kind string must match an enum constant name exactly; an unknown name drops
                // the entry.
                val kind = RoadChargeKind.entries.firstOrNull { candidate ->
                    candidate.name == it.optString("kind")
                } ?: return@let null
                // optDouble yields NaN for a missing or non-numeric value, which isFinite filters
                // out; negative amounts are dropped too.
                val amount = it.optDouble("amount")
                    .takeIf { value -> value.isFinite() && value >= 0.0 } ?: return@let null
                val place = it.optString("place").trim()
                // ids.add is evaluated last, so an entry with a blank place or non-positive id
                // never reserves its id.
                if (place.isBlank() || id <= 0L || !ids.add(id)) return@let null
                RoadCharge(id, kind, place, amount)
            } ?: continue
            add(charge)
        }
    }
}

/**
 * Writes the key names and kind.name that parseRoadCharges reads back, so a round trip keeps every
 * valid entry.
 */
fun encodeRoadCharges(values: List<RoadCharge>): JSONArray {
    return JSONArray(values.map {
        JSONObject()
            .put("id", it.id)
            .put("kind", it.kind.name)
            .put("place", it.place)
            .put("amount", it.amount)
    })
}

@Composable
fun RoadChargesContent(
    entries: List<RoadCharge>,
    overnight: Boolean,
    onSave: (RoadCharge) -> Boolean,
    onDelete: (Long) -> Boolean,
) {
    // kinds.first() is called below, so at least one kind must match the overnight flag or the
    // first composition throws.
    val kinds = RoadChargeKind.entries.filter { it.overnight == overnight }
    var editing by rememberSaveable { mutableStateOf(false) }
    // Id 0 marks a new entry; parseRoadCharges only accepts positive ids, so 0 never matches a
    // stored one.
    var id by rememberSaveable { mutableLongStateOf(0L) }
    var kindName by rememberSaveable { mutableStateOf(kinds.first().name) }
    var place by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    // 0 means no delete dialog is open; any other value opens it while a matching entry exists.
    var deleteId by rememberSaveable { mutableLongStateOf(0L) }
    // kindName is saved as a string; valueOf turns it back into the enum and throws on an unknown
    // name.
    val kind = RoadChargeKind.valueOf(kindName)

    // Loads a charge into the dialog fields, or clears them with id 0 when value is null, then
    // opens the dialog.
    fun edit(value: RoadCharge?) {
        id = value?.id ?: 0L
        kindName = value?.kind?.name ?: kinds.first().name
        place = value?.place.orEmpty()
        amount = value?.let { formatDecimal(it.amount, 2) }.orEmpty()
        editing = true
    }

    if (editing) {
        // Parsed again on every recomposition from the raw text; a blank, unparseable or negative
        // amount leaves value null, which disables the save button.
        val value = amount.decimalOrNull()?.takeIf { it >= 0.0 }
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                Button(
                    onClick = { value?.let { if (onSave(RoadCharge(id, kind, place.trim(), it))) editing = false } },
                    enabled = place.isNotBlank() && value != null,
                    content = Labels.saveChargeLabel,
                )
            },
            dismissButton = { TextButton(onClick = { editing = false }, content = Labels.cancelEditChargeLabel) },
            title = { Text(if (overnight) tr("Costo della sosta") else if (id == 0L) tr("Aggiungi vignetta o tassa") else tr("Modifica costo stradale")) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        kinds.forEach { option ->
                            FilterChip(selected = kind == option, onClick = { kindName = option.name }, label = { Text(tr(option.label)) })
                        }
                    }
                    OutlinedTextField(
                        value = place,
                        onValueChange = { place = it },
                        label = { Text(if (overnight) tr("Nome o localit\u00e0") else tr("Paese o tratta")) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        label = Labels.amountLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
            },
        )
    }

    // If the entry with deleteId leaves entries, no dialog shows even though deleteId stays set.
    entries.firstOrNull { it.id == deleteId }?.let { value ->
        AlertDialog(
            onDismissRequest = { deleteId = 0L },
            confirmButton = { TextButton(onClick = { if (onDelete(value.id)) deleteId = 0L }, content = Labels.confirmRemoveChargeLabel) },
            dismissButton = { TextButton(onClick = { deleteId = 0L }, content = Labels.cancelRemoveChargeLabel) },
            title = Labels.removeChargeTitle,
            text = { Text(value.place) },
        )
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(if (overnight) tr("Aree sosta e campeggi") else tr("Vignette e tasse stradali"), fontWeight = FontWeight.Bold)
            entries.forEach { value ->
                HorizontalDivider()
                Row(verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(value.place, style = MaterialTheme.typography.titleSmall)
                        Text(tr(value.kind.label), style = MaterialTheme.typography.labelMedium)
                    }
                    Text("\u20ac ${formatDecimal(value.amount, 2)}", fontWeight = FontWeight.SemiBold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Copies this charge's id into the dialog, so the RoadCharge passed to onSave
                    // carries it instead of 0.
                    TextButton(onClick = { edit(value) }, content = Labels.editChargeLabel)
                    TextButton(onClick = { deleteId = value.id }, content = Labels.removeChargeLabel)
                }
            }
            // Passing null resets every field and sets id to 0, so the saved RoadCharge is a new
            // entry.
            OutlinedButton(onClick = { edit(null) }) {
                Text(if (overnight) tr("Aggiungi sosta o campeggio") else tr("Aggiungi vignetta o tassa"))
            }
        }
    }
}
