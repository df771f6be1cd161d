/*
 * The CHECKLIST section: the departure, arrival and equipment lists of the catalog, in its order,
 * plus the camper's own equipment. A tick is stored under the item's Italian text by
 * AppStorage.saveChecklist, so it survives a restart; "Azzera" clears the ticks of the list shown.
 */
package it.oblania.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The three lists: tab label, title and the catalog's items. */
private val checklists = listOf(
    Triple(`ComposableSingletons$MainActivityKt`.departureChecklistTitle, "Controllo partenza", listOf(
        "Controlla pneumatici, luci e specchi",
        "Chiudi finestre, oblò e sportelli esterni",
        "Riponi gradini, cunei, antenna e oggetti esterni",
        "Verifica chiusura dei piedini stabilizzatori",
        "Blocca pensili e metti in sicurezza gli oggetti",
        "Scollega cavo elettrico e tubi esterni",
        "Verifica porte, gavoni e portabici",
        "Controlla documenti, patente e assicurazione",
        "Verifica carico e oggetti liberi in cabina e cellula",
        "Controlla livelli e autonomia prima di partire",
        "Verifica e chiudi gas e verifica chiusura ghigliottine serbatoi",
    )),
    Triple(`ComposableSingletons$MainActivityKt`.arrivalChecklistTitle, "Sistemazione in piazzola", listOf(
        "Scegli una piazzola stabile e consentita",
        "Inserisci il freno di stazionamento",
        "Livella il camper con cunei, se necessari",
        "Controlla lo spazio per tendalino e sportelli",
        "Collega la corrente solo dopo aver verificato presa e cavo",
        "Collega acqua e scarichi se disponibili",
        "Prepara con chimico la cassetta del WC",
        "Apri gli oblò in sicurezza e arieggia",
        "Sistema cunei, cavo e tubi senza intralciare",
        "Controlla che passaggi e uscite siano liberi",
    )),
    Triple(`ComposableSingletons$MainActivityKt`.equipmentChecklistTitle, "Attrezzatura a bordo", listOf(
        "Cavo di alimentazione 230 V e adattatori CEE",
        "Tubo acqua per carico, raccordi e annaffiatoio",
        "Cunei di livellamento e piastre di supporto",
        "Prodotti chimici/disintegranti per WC e carta idonea",
        "Cassetta degli attrezzi base, fusibili e nastro americano",
        "Cavi di avviamento e kit gonfiaggio / ruota di scorta",
        "Triangolo, gilet riflettenti e kit primo soccorso",
        "Estintore e rilevatore di gas / monossido di carbonio",
        "Tavolo, sedie da campeggio e stuoia per esterno",
        "Bombola del gas di scorta e chiavi di serraggio",
        "Torcia ricaricabile o frontale e batterie",
    )),
)

/** Ticked and total items of all lists, the camper's own equipment included. */
fun checklistCount(context: Context): Pair<Int, Int> {
    // Catalog items of the three lists in order, followed by the camper's own equipment. With 11,
    // 10 and 11 catalog items and 2 own ones, the total is 34.
    val items = checklists.flatMap { it.third } + AppStorage.loadCustomEquipment(context)
    val ticks = AppStorage.loadChecklist(context)
    // Only texts present in the lists are counted, so a tick stored under a text no longer listed
    // adds nothing. With 34 items and 5 of them ticked, the result is 5 to 34.
    return items.count { ticks[it] == true } to items.size
}

@Composable
fun ChecklistScreen(activity: ComponentActivity, back: () -> Unit) {
    // Index of the tab shown: 0 is departure, 1 is arrival and 2 is equipment. It survives
    // recreation, while ticks and custom are simply read again from storage.
    var shown by rememberSaveable { mutableStateOf(0) }
    // Read from storage once, when the screen enters composition. After that, save keeps this
    // state and the stored map in step.
    var ticks by remember { mutableStateOf(AppStorage.loadChecklist(activity).toMap()) }
    var custom by remember { mutableStateOf(AppStorage.loadCustomEquipment(activity)) }
    var draft by rememberSaveable { mutableStateOf("") }
    // The tab label is not needed here. Title and catalog are those of the tab shown.
    val (_, title, catalog) = checklists[shown]
    // Own equipment joins only the equipment list at index 2, so the other two tabs show catalog
    // items alone.
    val own = if (shown == 2) custom else emptyList()
    // Every tick change goes through save, which replaces the state and writes the whole map at
    // once.
    val save = { values: Map<String, Boolean> -> ticks = values; AppStorage.saveChecklist(activity, values) }
    SectionScreen(AppSection.CHECKLIST, back) {
        item {
            TabRow(shown) {
                checklists.forEachIndexed { index, list -> Tab(shown == index, { shown = index }, text = list.first) }
            }
        }
        item {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The title and the catalog texts are Italian keys passed through tr.
                    Text(tr(title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(tr("Spunta ogni voce quando è verificata."), color = muted, style = MaterialTheme.typography.bodyMedium)
                }
                // Removes only the keys of this list's items, catalog and own. The ticks of the
                // other two lists are kept.
                TextButton({ save(ticks - (catalog + own).toSet()) }, content = `ComposableSingletons$MainActivityKt`.resetChecklistLabel)
            }
        }
        // Catalog items come first, then own ones. Each row toggles the tick stored under the
        // item's text.
        items(catalog + own) { item ->
            Row(
                Modifier.fillMaxWidth()
                    .toggleable(ticks[item] == true, role = Role.Checkbox) { save(ticks + (item to it)) }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null onCheckedChange, taps go to the row's toggleable, so the whole row
                // is the target and only one handler runs.
                Checkbox(ticks[item] == true, null)
                // Own items are shown exactly as typed; only catalog items are translated.
                Text(if (item in own) item else tr(item), Modifier.weight(1f).padding(start = 8.dp))
                if (item in own) TextButton({
                    custom = custom - item
                    AppStorage.saveCustomEquipment(activity, custom)
                    // The tick is dropped along with the item, so the same text added again starts
                    // unticked.
                    save(ticks - item)
                }, content = `ComposableSingletons$MainActivityKt`.removeEquipmentLabel)
            }
        }
        // The add row appears only on the equipment tab, the one that shows own items.
        if (shown == 2) item {
            Row(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), label = `ComposableSingletons$MainActivityKt`.newEquipmentLabel, singleLine = true)
                Button({
                    // Blank input is ignored, and the text is trimmed, so the trimmed text becomes
                    // both the shown item and its tick key.
                    if (draft.isNotBlank()) {
                        custom = custom + draft.trim()
                        AppStorage.saveCustomEquipment(activity, custom)
                        draft = ""
                    }
                }, content = `ComposableSingletons$MainActivityKt`.addEquipmentLabel)
            }
        }
        // A closing spacer item after the list.
        item(content = `ComposableSingletons$MainActivityKt`.checklistEndSpacer)
    }
}
