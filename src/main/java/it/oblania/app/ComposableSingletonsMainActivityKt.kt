/*
 * Holds ready-made composable lambdas as vals on one object, so each is built once when the object
 * is first used and the same instance is handed to a screen on every recomposition. None of them
 * captures surrounding state: what they draw depends only on their fixed arguments, on `tr`, on
 * Android string resources, and in one case on `LocalContext`. The receiver type decides where
 * each lambda can be plugged in. `RowScope` suits row-shaped slots such as Material 3 button
 * content, `LazyItemScope` suits lazy-list item bodies, `ColumnScope` suits a `Card` body, and the
 * plain `() -> Unit` form suits any receiverless slot.
 */
package it.oblania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, capture-free composable lambdas used by the screens in MainActivity.kt.
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Button-style labels like this one put their text through `tr` and pass no size or colour, so
     * they take the style that the enclosing slot provides.
     */
    val createProfileLabel: @Composable RowScope.() -> Unit = { Text(tr("Crea profilo")) }
    val laterLabel: @Composable RowScope.() -> Unit = { Text(tr("Pi\u00f9 tardi")) }
    val createProfileTitle: @Composable () -> Unit = { Text(tr("Crea il profilo del camper")) }
    val createProfileText: @Composable () -> Unit = {
        Text(tr("Salva i dati del mezzo, l\u2019indirizzo di casa e le scadenze."))
    }
    val updateKmLabel: @Composable RowScope.() -> Unit = { Text(tr("Aggiorna km")) }
    val remindInAWeekLabel: @Composable RowScope.() -> Unit = { Text(tr("Ricordamelo tra 7 giorni")) }
    val updateKmTitle: @Composable () -> Unit = { Text(tr("Aggiorna i chilometri")) }
    val updateKmText: @Composable () -> Unit = {
        Text(tr("Sono passati tre mesi dall\u2019ultimo aggiornamento del chilometraggio."))
    }
    val gotItLabel: @Composable RowScope.() -> Unit = { Text(tr("Ho capito")) }
    /**
     * This is a single `Text` with no styling, so its look comes entirely from whatever slot
     * renders it.
     */
    val tripArchiveWarningTitle: @Composable () -> Unit = { Text(tr("Attenzione: archivio viaggi")) }
    val utilitiesLabel: @Composable RowScope.() -> Unit = { Text(tr("Utilit\u00e0")) }
    /**
     * The icon's `contentDescription` is null because the `Text` beside it already labels the row,
     * so accessibility services read only the text. The 19.dp icon and the 8.dp spacer keep the
     * two apart.
     */
    val openTripsLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Explore, contentDescription = null, modifier = Modifier.size(19.dp))
        Spacer(Modifier.width(8.dp))
        Text(tr("Apri i viaggi"))
    }
    /**
     * This label is resolved with `stringResource` from `R.string` rather than `tr`, so it follows
     * the Android resource configuration in effect during composition.
     */
    val welcomeReplayLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.welcome_replay)) }
    val welcomeWhyLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.welcome_why)) }
    /**
     * `LocalContext.current` can only be read during composition, so it is captured here and
     * closed over by the click lambda. `openAppDownload` runs later, outside composition, and
     * still receives a `Context`.
     */
    val appUpdateShortcut: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        HomeShortcut(
            tr("Aggiorna l\u2019app"),
            tr("Scarica l\u2019ultima versione dal sito"),
            Icons.Outlined.SystemUpdateAlt,
            { openAppDownload(context) }
        )
    }
    val departureChecklistTitle: @Composable () -> Unit = { Text(tr("Prima di partire")) }
    val arrivalChecklistTitle: @Composable () -> Unit = { Text(tr("Arrivo")) }
    val equipmentChecklistTitle: @Composable () -> Unit = { Text(tr("Attrezzatura")) }
    /**
     * Its 12.sp size overrides the slot's default text size, which keeps this label smaller than
     * the plain labels around it.
     */
    val resetChecklistLabel: @Composable RowScope.() -> Unit = { Text(tr("Azzera"), fontSize = 12.sp) }
    val newEquipmentLabel: @Composable () -> Unit = { Text(tr("Aggiungi nuova attrezzatura")) }
    /**
     * The literal "+" bypasses `tr`, so it is shown exactly as written whatever `tr` returns.
     */
    val addEquipmentLabel: @Composable RowScope.() -> Unit = { Text("+") }
    /**
     * The colour comes from `Coral` rather than from `MaterialTheme.colorScheme`, so it does not
     * change with the theme. The 11.sp size keeps the label compact.
     */
    val removeEquipmentLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Elimina"), color = Coral, fontSize = 11.sp)
    }
    /**
     * Placed as its own lazy-list item, this spacer adds a fixed 12.dp vertical gap between
     * neighbouring items.
     */
    val checklistEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }
    val tripsTabLabel: @Composable () -> Unit = { Text(tr("Viaggi")) }
    val archiveTabLabel: @Composable () -> Unit = { Text(tr("Archivio vacanze")) }
    val newTripLabel: @Composable RowScope.() -> Unit = { Text(tr("Nuovo viaggio")) }
    val saveTripLabel: @Composable RowScope.() -> Unit = { Text(tr("Salva")) }
    /**
     * Several lambdas below render the same "Annulla" label but are separate instances. Changing
     * one of them leaves the others untouched.
     */
    val cancelTripLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    val newTripTitle: @Composable () -> Unit = { Text(tr("Nuovo viaggio")) }
    val newTripNameLabel: @Composable () -> Unit = { Text(tr("Nome viaggio")) }
    val cancelPlaceLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    val pasteClipboardLabel: @Composable RowScope.() -> Unit = { Text(tr("Incolla dagli appunti")) }
    val sharedTextLabel: @Composable () -> Unit = { Text(tr("Testo o link condiviso")) }
    val placeNameLabel: @Composable () -> Unit = { Text(tr("Nome luogo o indirizzo *")) }
    val placeLinkLabel: @Composable () -> Unit = { Text(tr("Link del luogo")) }
    val legKmLabel: @Composable () -> Unit = { Text(tr("Km dal punto precedente (opzionale)")) }
    val placeNotesLabel: @Composable () -> Unit = { Text(tr("Note e servizi")) }
    val deleteStopLabel: @Composable RowScope.() -> Unit = { Text(tr("Elimina tappa")) }
    val cancelDeleteStopLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    val deleteStopTitle: @Composable () -> Unit = { Text(tr("Eliminare questa tappa?")) }
    val cancelArchiveLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    val cancelDeleteTripLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    val tripNameLabel: @Composable () -> Unit = { Text(tr("Nome viaggio")) }
    val addAllStopsLabel: @Composable RowScope.() -> Unit = { Text(tr("Aggiungi tutte")) }
    val cancelManyStopsLabel: @Composable RowScope.() -> Unit = { Text(tr("Annulla")) }
    val manyStopsTitle: @Composable () -> Unit = { Text(tr("Aggiungi pi\u00f9 tappe")) }
    val onePlacePerLineLabel: @Composable () -> Unit = { Text(tr("Un luogo per riga")) }
    val newTripSmallLabel: @Composable RowScope.() -> Unit = { Text(tr("Nuovo viaggio"), fontSize = 12.sp) }
    val nameAndDatesLabel: @Composable RowScope.() -> Unit = { Text(tr("Nome e date"), fontSize = 12.sp) }
    val startPlaceLabel: @Composable () -> Unit = { Text(tr("Punto di partenza (Casa)")) }
    val useHomeAddressLabel: @Composable RowScope.() -> Unit = { Text(tr("Usa l\u2019indirizzo di casa")) }
    /**
     * This attribution text is a literal that does not go through `tr`, so it is displayed
     * verbatim at 12.sp.
     */
    val routeCreditLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Distanze OSRM \u00b7 \u00a9 OpenStreetMap contributors \u00b7 Segnala un errore",
            fontSize = 12.sp
        )
    }
    val reorderStopsLabel: @Composable RowScope.() -> Unit = { Text(tr("Riordina tappe")) }
    val openRouteInMapsLabel: @Composable RowScope.() -> Unit = { Text(tr("Apri percorso in Google Maps")) }
    /**
     * It is used as a whole lazy-list item, so the `EmptyState` title and hint occupy one row of
     * the list.
     */
    val noStopsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            tr("Nessuna tappa"),
            tr("Premi Aggiungi tappa o importa un luogo da Maps / Park4night.")
        )
    }
    /**
     * This icon stands alone with no text next to it, so its `contentDescription` is the only
     * label that accessibility services can announce.
     */
    val stopActionsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreVert, contentDescription = tr("Azioni della tappa"))
    }
    val editStopLabel: @Composable () -> Unit = { Text(tr("Modifica")) }
    val moveStopUpLabel: @Composable () -> Unit = { Text(tr("Sposta su")) }
    val moveStopDownLabel: @Composable () -> Unit = { Text(tr("Sposta gi\u00f9")) }
    /**
     * The colour is read from `MaterialTheme.colorScheme.error` at composition time, so it follows
     * whichever theme is active.
     */
    val deleteStopMenuLabel: @Composable () -> Unit = {
        Text(tr("Elimina"), color = MaterialTheme.colorScheme.error)
    }
    /**
     * A 20.dp icon, a 6.dp spacer and 14.sp text sit side by side in the row. The icon's null
     * description relies on the text for accessibility.
     */
    val addStopLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(tr("Aggiungi tappa"), fontSize = 14.sp)
    }
    val importLinkLabel: @Composable RowScope.() -> Unit = { Text(tr("Importa link"), fontSize = 13.sp) }
    val searchAreaLabel: @Composable () -> Unit = { Text(tr("Citt\u00e0 o zona")) }
    val openPark4nightLabel: @Composable RowScope.() -> Unit = { Text(tr("Apri Park4night")) }
    val addManyStopsLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Inserisci pi\u00f9 tappe da un elenco"))
    }
    /**
     * Like the other error-coloured labels, this one takes its colour from the theme rather than
     * from a fixed value.
     */
    val deleteTripLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Elimina questo viaggio"), color = MaterialTheme.colorScheme.error)
    }
    /**
     * This spacer and costsEndSpacer both insert a 16.dp gap item. They are kept as distinct
     * instances with identical output.
     */
    val travelEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
    val noTollLabel: @Composable RowScope.() -> Unit = { Text(tr("Nessun pedaggio")) }
    val autostradeTollLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Calcola su Autostrade per l\u2019Italia"))
    }
    val telepassTollLabel: @Composable RowScope.() -> Unit = { Text(tr("Verifica tra caselli con Telepass")) }
    val costsEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
    val addProductTitle: @Composable () -> Unit = { Text(tr("Aggiungi prodotto")) }
    /**
     * The icon has no text beside it, so it carries its own translated description, and it is
     * tinted with `Ocean` instead of inheriting the content colour.
     */
    val quickSuggestionsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Lightbulb, contentDescription = tr("Suggerimenti rapidi"), tint = Ocean)
    }
    /**
     * This is an icon-only row whose description duplicates the "Aggiungi prodotto" label used
     * elsewhere, so screen readers announce the same action.
     */
    val addProductLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = tr("Aggiungi prodotto"))
    }
    /**
     * At 11.sp this removal label matches the compact sizing of the "Elimina" label above.
     */
    val removeProductLabel: @Composable RowScope.() -> Unit = { Text(tr("Rimuovi"), fontSize = 11.sp) }
    val camperModelLabel: @Composable () -> Unit = { Text(tr("Camper, modello e anno (facoltativo)")) }
    val faultLabel: @Composable () -> Unit = { Text(tr("Che cosa succede?")) }
    val faultPlaceholder: @Composable () -> Unit = { Text(tr("Es. il frigo non raffredda a 12 V...")) }
    val faultNotesLabel: @Composable () -> Unit = { Text(tr("Spie, rumori o controlli gi\u00e0 fatti")) }
    /**
     * These two row labels offer the prompt actions. Both take their text only from `tr`, with no
     * extra styling.
     */
    val openGeminiLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Apri direttamente in Gemini col prompt"))
    }
    val sharePromptLabel: @Composable RowScope.() -> Unit = { Text(tr("Condividi prompt con altre app")) }

    // Safety notice card content
    val safetyNotice: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(14.dp)) {
            // The heading uses fixed ARGB colours and bold weight rather than theme colours, so it
            // looks the same under every theme.
            Text(tr("Prima la sicurezza"), color = Color(0xFF8D4029), fontWeight = FontWeight.Bold)
            // The 4.dp spacer separates the heading from the body text, inside the 14.dp padding
            // of the enclosing `Column`.
            Spacer(Modifier.height(4.dp))
            // The body uses a second fixed colour at 12.sp, and the whole warning is passed
            // through `tr` as one string.
            Text(
                tr("I suggerimenti AI possono essere inesatti. Non intervenire su gas, freni, impianti a 230 V, batterie ad alta potenza o parti strutturali se non sei qualificato. In caso di odore di gas, fumo, surriscaldamento o rischio per le persone, allontanati e chiedi assistenza qualificata."),
                color = Color(0xFF7D594D),
                fontSize = 12.sp
            )
        }
    }
    /**
     * The `Card` takes the safety lambda declared just above as its `ColumnScope` content. Object
     * properties initialise in declaration order, so that lambda must stay above this one or it
     * would still be null when read here. The container colour is a fixed ARGB value.
     */
    val safetyCardItem: @Composable LazyItemScope.() -> Unit = {
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF0E8)),
            content = safetyNotice
        )
    }
}
