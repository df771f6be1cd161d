/*
 * The GEMINI section, help with a breakdown: the camper (from the profile), what happens and what
 * was already checked make a prompt, which is copied to the clipboard and handed to the Gemini app
 * (its web page when the app is missing) or shared as text with any app. Without a fault nothing
 * is sent.
 */
package it.oblania.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The request for Gemini; the camper and the notes are left out when empty. */
fun breakdownPrompt(camper: String, fault: String, notes: String): String = listOfNotNull(
    "Sono in viaggio in camper e ho un guasto. Aiutami a capire le cause probabili, i controlli sicuri che posso fare da solo e quando rivolgermi a un'assistenza qualificata.",
    camper.trim().takeIf { it.isNotBlank() }?.let { "Camper: $it" },
    "Che cosa succede: ${fault.trim()}",
    notes.trim().takeIf { it.isNotBlank() }?.let { "Spie, rumori o controlli già fatti: $it" },
).joinToString("\n")

/** Copies the prompt and opens the Gemini app with it, or Gemini's web page when the app is missing. */
fun openGemini(context: Context, prompt: String) {
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Gemini", prompt))
    Toast.makeText(context, tr("Prompt copiato! Apertura Gemini..."), Toast.LENGTH_SHORT).show()
    runCatching {
        context.startActivity(Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.google.android.apps.bard").putExtra(Intent.EXTRA_TEXT, prompt))
    }.onFailure { openUri(context, Uri.parse("https://gemini.google.com/app")) }
}

@Composable
fun GeminiScreen(activity: ComponentActivity, back: () -> Unit) {
    var camper by rememberSaveable { mutableStateOf(camperSupportDescription(VehicleStore.load(activity).data)) }
    var fault by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    val prompt = breakdownPrompt(camper, fault, notes)
    SectionScreen(AppSection.GEMINI, back) {
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("Un problema in viaggio?"), style = MaterialTheme.typography.titleLarge)
                Text(tr("Descrivi il guasto e invia la richiesta direttamente a Gemini."), color = muted)
                OutlinedTextField(camper, { camper = it }, Modifier.fillMaxWidth(), label = `ComposableSingletons$MainActivityKt`.camperModelLabel)
                OutlinedTextField(
                    fault, { fault = it }, Modifier.fillMaxWidth(),
                    label = `ComposableSingletons$MainActivityKt`.faultLabel,
                    placeholder = `ComposableSingletons$MainActivityKt`.faultPlaceholder,
                    minLines = 3,
                )
                OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = `ComposableSingletons$MainActivityKt`.faultNotesLabel, minLines = 2)
                Button({ openGemini(activity, prompt) }, Modifier.fillMaxWidth(), fault.isNotBlank(), content = `ComposableSingletons$MainActivityKt`.openGeminiLabel)
                OutlinedButton({
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, prompt)
                    activity.startActivity(Intent.createChooser(send, tr("Condividi prompt con Gemini o altra app")))
                }, Modifier.fillMaxWidth(), fault.isNotBlank(), content = `ComposableSingletons$MainActivityKt`.sharePromptLabel)
            }
        }
        item(content = `ComposableSingletons$MainActivityKt`.safetyCardItem)
    }
}
