/*
 * Builds the account flow: a toolbar button showing sign-in and sync state, a host that swaps the
 * app content for the account screen, and the screen itself with sign-in, signup, recovery and
 * signed-in controls. AccountHost owns the visibility flag and a generation counter. Bumping the
 * counter, or a change of the account scope, re-keys both the account screen and the wrapped
 * content so they rebuild with fresh state. Every network action on the screen runs through a
 * local operation helper that works off the main thread, marks NomadAutoSync as manually busy and
 * wakes it afterwards. A blank NomadAccount.scope means signed out.
 */
package it.oblania.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The status icon appears only when the scope is non-blank. It shows a spinner while a sync is
 * running, CloudDone when neither review nor incoming is set, and SyncProblem otherwise; for
 * example, review=false with incoming=true gives SyncProblem.
 */
@Composable
fun AutoAccountButton(open: () -> Unit) {
    val context = LocalContext.current
    // collectAsState recomposes the button on every status emission, so the icon follows the sync
    // state without polling.
    val status by NomadAutoSync.status.collectAsState()
    TextButton(open) {
        if (NomadAccount.scope(context).isNotBlank()) {
            if (status.running) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Icon(
                    if (!status.review && !status.incoming) Icons.Outlined.CloudDone else Icons.Outlined.SyncProblem,
                    tr(status.message), Modifier.size(18.dp),
                )
            }
            // The spacer sits inside the signed-in branch, so the signed-out label has no leading
            // gap.
            Spacer(Modifier.width(5.dp))
        }
        Text(tr(if (NomadAccount.scope(context).isBlank()) "Accedi" else "Account"))
    }
}

@Composable
fun AccountHost(
    activity: ComponentActivity,
    callback: Uri?,
    handled: () -> Unit,
    content: @Composable (open: () -> Unit) -> Unit
) {
    // rememberSaveable keeps the screen open across configuration changes, while generation uses
    // plain remember and restarts at 0 after recreation.
    var showing by rememberSaveable { mutableStateOf(false) }
    var generation by remember { mutableIntStateOf(0) }
    // The scope is read on every recomposition; reading generation here recomposes the host after
    // each sign-in or sign-out, so this key changes and restarts the effects and keys below.
    val scopeKey = key(generation) { NomadAccount.scope(activity) }
    // Binds auto sync once per account and unbinds on dispose or before rebinding when the scope
    // changes, so two bindings never overlap.
    DisposableEffect(scopeKey) {
        // Collega la sincronizzazione automatica finché l'account non cambia.
        val unbind = NomadAutoSync.bind(activity) { }
        onDispose { unbind() }
    }
    // Runs when the screen opens or closes or the account changes. Opening enables apply, and
    // closing does not turn it back off here; either way the sync is woken.
    LaunchedEffect(showing, scopeKey) {
        if (showing) NomadAutoSync.allowApply = true
        NomadAutoSync.wake()
    }
    // A non-null callback Uri opens the screen and is handled on the IO dispatcher. The outcome
    // text goes into NomadAccount.message, which AccountScreen uses as its initial message.
    // Generation is bumped and handled() runs on success and on failure alike, so the keyed screen
    // rebuilds and shows the outcome.
    // A cancelled effect does neither, so a recreated activity takes the callback again from its
    // still-pending intent.
    LaunchedEffect(callback) {
        if (callback == null) return@LaunchedEffect
        showing = true
        NomadAccount.message = try {
            withContext(Dispatchers.IO) { NomadAccount.handleCallback(activity, callback) }
            "Accesso Google completato"
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) { error.message ?: "Accesso non riuscito" }
        generation += 1
        handled()
    }
    if (showing) {
        // Registered only while the screen is shown. Closing also bumps generation so the wrapped
        // content rebuilds against the current account.
        BackHandler { showing = false; generation += 1 }
        // The theme is taken from the darkTheme preference on each recomposition and defaults to
        // light.
        val scheme = if (VehicleStore.prefs(activity).getBoolean("darkTheme", false)) DarkNomad else LightNomad
        MaterialTheme(colorScheme = scheme) {
            // La chiave ricrea la schermata quando cambiano generazione o account.
            key(generation, NomadAccount.scope(activity)) {
                // onBack closes and bumps generation, while onReload only bumps it. After each
                // successful operation the screen is rebuilt and re-reads the signed state and
                // message from NomadAccount.
                AccountScreen({ showing = false; generation += 1 }, { generation += 1 })
            }
        }
    } else {
        // The same key wraps the content, so it is rebuilt after an account change or after the
        // account screen closes.
        key(generation, NomadAccount.scope(activity)) {
            content { showing = true }
        }
    }
}

@Composable
private fun AccountScreen(onBack: () -> Unit, onReload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by NomadAutoSync.status.collectAsState()
    val realtimeConnected by NomadAutoSync.realtimeConnected.collectAsState()
    // The initial value comes from the scope at first composition. After that it is updated by
    // operation after each successful action.
    var signed by remember { mutableStateOf(NomadAccount.scope(context).isNotBlank()) }
    var mode by rememberSaveable { mutableStateOf("login") } // login, signup, recover
    var username by rememberSaveable { mutableStateOf("") }
    var identifier by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the password is not kept across configuration changes. It is also cleared
    // after every successful operation.
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Seeded from NomadAccount.message so the text set just before onReload survives the rebuild
    // that onReload triggers.
    var message by remember { mutableStateOf(NomadAccount.message) }
    var accessStatus by remember { mutableStateOf("") }
    // Null means the member has not loaded yet. The switch stays disabled until a value arrives.
    var emailReminders by remember { mutableStateOf<Boolean?>(null) }
    var conflict by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showLocalImport by remember { mutableStateOf(false) }
    // An empty handler swallows back presses while busy, so the screen cannot be closed in the
    // middle of an operation.
    BackHandler(busy) {}
    // Runs again whenever signed changes. A missing field defaults to approved and to reminders
    // on. A failure sets unknown and leaves reminders null, which disables every approved-only
    // control.
    // Leaving the screen cancels the load, which then sets nothing.
    LaunchedEffect(signed) {
        if (signed) try {
            val member = withContext(Dispatchers.IO) { NomadAccount.member(context) }
            accessStatus = member.optString("access_status", "approved")
            emailReminders = member.optBoolean("email_notifications", true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) { accessStatus = "unknown" }
    }
    // The action runs on IO and its returned string becomes the message. The finally block always
    // clears busy, releases the manual-busy flag and wakes the sync, whether the action succeeded
    // or threw.
    fun operation(action: () -> String) {
        // Ignoring calls while busy prevents double submissions from repeated taps.
        if (busy) return
        busy = true
        NomadAutoSync.manualBusy = true
        message = ""
        scope.launch {
            try {
                message = withContext(Dispatchers.IO) { action() }
                // Recomputed because login and logout change the scope.
                signed = NomadAccount.scope(context).isNotBlank()
                password = ""
                // Stored before onReload so the rebuilt screen starts from this message.
                NomadAccount.message = message
                onReload()
            } catch (error: NomadAccount.CloudConflict) {
                conflict = true
                message = error.message.orEmpty()
            } catch (error: Exception) { message = error.message ?: "Connessione non disponibile. Riprova." }
            finally { busy = false; NomadAutoSync.manualBusy = false; NomadAutoSync.wake() }
        }
    }
    Surface(Modifier.fillMaxSize()) {
        // Safe-drawing insets plus imePadding keep the fields clear of system bars and the
        // keyboard, and vertical scroll lets the whole form fit.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            TextButton(onClick = onBack, enabled = !busy) { Text(tr("Torna all’app")) }
            Text(tr("Il tuo spazio in viaggio"), style = MaterialTheme.typography.headlineMedium)
            Text(tr("THE NOMAD WHALE · Vita Itinerante"), style = MaterialTheme.typography.labelLarge)
            if (signed) {
                Text(NomadAccount.email(context), style = MaterialTheme.typography.titleMedium)
                // Any status outside the four known values, including unknown after a failed load,
                // falls back to the verify text.
                val accountText = when (accessStatus) { "approved" -> "Account abilitato"; "pending" -> "Email confermata? Il tuo accesso è in attesa di approvazione."; "suspended" -> "Accesso sospeso"; "rejected" -> "Richiesta di accesso non approvata"; else -> "Stato account da verificare" }
                Text(tr(accountText))
                Text(tr("Il tuo spazio viene salvato automaticamente nel cloud. Puoi continuare offline: le modifiche restano sul telefono e vengono inviate quando torna la connessione."))
                Text(tr(status.message), style = MaterialTheme.typography.titleSmall)
                Text(tr(if (realtimeConnected) "Aggiornamenti in tempo reale attivi" else "Connessione in tempo reale in ripristino · controllo periodico attivo"), style = MaterialTheme.typography.bodySmall)
                Text(tr("Le foto vengono trasferite durante la sincronizzazione. Usa una connessione Wi-Fi per gli album più grandi."), style = MaterialTheme.typography.bodyMedium)
                // Enabled only for approved accounts. The label switches when status.review is
                // set, and the sync's warning text is appended to the success message.
                Button({ operation { NomadAccount.sync(context); "Sincronizzazione completata. Torna ai tuoi viaggi." + NomadAccount.syncWarning } }, enabled = !busy && accessStatus == "approved") { Text(tr(if (status.review) "Confronta le due copie" else "Aggiorna adesso")) }
                HorizontalDivider()
                Text(tr("Promemoria email"), style = MaterialTheme.typography.titleMedium)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Ricevi le prossime scadenze"), modifier = Modifier.weight(1f))
                    // The switch shows checked only for true. emailReminders changes only if
                    // setEmailReminders did not throw.
                    Switch(checked = emailReminders == true, onCheckedChange = { enabled -> operation { NomadAccount.setEmailReminders(context, enabled); emailReminders = enabled; if (enabled) "Promemoria email attivati" else "Promemoria email disattivati" } }, enabled = !busy && emailReminders != null && accessStatus == "approved")
                }
                Text(
                    tr("La preferenza vale anche sul sito. Un riepilogo per email per bollo, RCA, tagliando e partenza, alle scadenze previste. Gli invii avvengono tra le 9 e le 21 (ora italiana), con indirizzo confermato e account abilitato."),
                    style = MaterialTheme.typography.bodySmall,
                )
                HorizontalDivider()
                // Importing guest data is allowed only for approved accounts.
                OutlinedButton({ showLocalImport = true }, enabled = !busy && accessStatus == "approved") { Text(tr("Importa viaggi senza account")) }
                // Opens the portal in the browser with ACTION_VIEW and does not depend on the
                // access status.
                OutlinedButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.portal.example/richieste.html"))) }, enabled = !busy) { Text(tr("Assistenza e proposte")) }
                Text(tr("Il portale si apre nel browser e può richiedere nuovamente l’accesso."), style = MaterialTheme.typography.bodySmall)
                TextButton({ showLogout = true }, enabled = !busy) { Text(tr("Esci dall’account")) }
            } else {
                Text(tr("Usa l’account del sito per ritrovare i tuoi viaggi. I dati creati senza account restano separati sul telefono."))
                // Only login and signup have chips. Recover is reached through the text button
                // under login, and in that mode neither chip is selected.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { FilterChip(mode == "login", { mode = "login" }, label = { Text(tr("Accedi")) }, enabled = !busy); FilterChip(mode == "signup", { mode = "signup" }, label = { Text(tr("Registrati")) }, enabled = !busy) }
                // Signup shows username, identifier, email and password. Login shows identifier
                // and password. Recover shows only email.
                if (mode == "signup") OutlinedTextField(username, { username = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Nome")) }, singleLine = true)
                if (mode != "recover") OutlinedTextField(identifier, { identifier = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr(if (mode == "signup") "Username" else "Username o email")) }, singleLine = true)
                if (mode != "login") OutlinedTextField(email, { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Email")) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                if (mode != "recover") OutlinedTextField(password, { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr(if (mode == "signup") "Password (almeno 12 caratteri)" else "Password")) }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                // Signup normalizes the identifier with trim and lowercase in Locale.ROOT, so "
                // Rover " becomes "rover". Login passes the identifier exactly as typed.
                Button({ operation { when (mode) { "signup" -> { NomadAccount.signup(username, identifier.trim().lowercase(Locale.ROOT), email, password); "Controlla l’email, conferma l’indirizzo e attendi l’approvazione dell’accesso." }; "recover" -> { NomadAccount.recover(email); "Se l’indirizzo è registrato, riceverai un link per impostare la password dal sito." }; else -> { NomadAccount.login(context, identifier, password); "Accesso completato. Il tuo spazio cloud viene recuperato automaticamente." } } } }, enabled = !busy) { Text(tr(when(mode){"signup" -> "Crea account"; "recover" -> "Invia recupero password"; else -> "Accedi"})) }
                // The Google flow finishes in the browser and comes back through the callback Uri
                // handled by AccountHost.
                if (mode == "login") { OutlinedButton({ operation { NomadAccount.google(context); "Completa l’accesso con Google nel browser; poi tornerai all’app." } }, enabled = !busy) { Text(tr("Continua con Google")) }; TextButton({ mode = "recover" }, enabled = !busy) { Text(tr("Password dimenticata?")) } }
            }
            PrivacyLinks()
            // The language button is offered only when idle and every input field is blank.
            if (!busy && username.isBlank() && identifier.isBlank() && email.isBlank() && password.isBlank()) AppLanguageButton()
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.isNotBlank()) Text(tr(message), Modifier.fillMaxWidth())
        }
    }
    // Each button closes the dialog before starting its operation, so a new CloudConflict can open
    // it again. The confirm button keeps the cloud copy, and the first dismiss button pushes the
    // local copy.
    if (conflict) AlertDialog(
        { conflict = false },
        { TextButton({ conflict = false; operation { NomadAccount.sync(context, "cloud"); "Copia web caricata. Torna ai tuoi viaggi." } }) { Text(tr("Usa copia web")) } },
        dismissButton = {
            Column {
                TextButton({ conflict = false; operation { NomadAccount.sync(context, "local"); "Copia del telefono salvata nel cloud" } }) { Text(tr("Usa copia telefono")) }
                TextButton({ conflict = false }) { Text(tr("Annulla")) }
            }
        },
        title = { Text(tr("Due copie del tuo spazio")) },
        text = { Text(tr("Il telefono e il web contengono dati diversi. Una copia di recupero viene conservata sul telefono prima della sostituzione.") + "\n\n" + tr(message)) },
    )
    // The dialog text appends the signed-in email to name the target account.
    if (showLocalImport) AlertDialog(
        { showLocalImport = false },
        { TextButton({ showLocalImport = false; operation { NomadAccount.importGuest(context); "Dati locali importati. Verranno salvati automaticamente nel cloud." } }) { Text(tr("Importa nel mio account")) } },
        dismissButton = { TextButton({ showLocalImport = false }) { Text(tr("Annulla")) } },
        title = { Text(tr("Importare i dati senza account?")) },
        text = { Text(tr("I viaggi di questo telefono verranno aggiunti al tuo account. Il profilo camper verrà copiato solo se quello dell’account è vuoto. Gli originali restano conservati. Destinazione: ") + NomadAccount.email(context)) },
    )
    // After a successful logout the scope is blank, so signed turns false and both the screen and
    // the host keys rebuild for the signed-out state.
    if (showLogout) AlertDialog(
        { showLogout = false },
        { TextButton({ showLogout = false; operation { NomadAccount.logout(context); "Sei uscito dall’account" } }) { Text(tr("Esci")) } },
        dismissButton = { TextButton({ showLogout = false }) { Text(tr("Annulla")) } },
        title = { Text(tr("Uscire dall’account?")) },
        text = { Text(tr("Le modifiche non sincronizzate rimangono su questo telefono, separate dagli altri account. Accedi nuovamente per ritrovarle.")) },
    )
}
