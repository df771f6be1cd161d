/*
 * Holds composable text lambdas for the language and privacy controls. Each one passes its fixed
 * string through tr and shows the result in a Text.
 */
package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

val languageButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Lingua")
    )
}

/**
 * Unlike the others, this has no RowScope receiver, so it fits plain composable slots such as a
 * dialog title rather than button content.
 */
val appLanguageTitle: @Composable () -> Unit = {
    Text(
        text = tr("Lingua dell’app")
    )
}

val languageCloseButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Chiudi")
    )
}

val privacyButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Privacy e dati personali")
    )
}

val dataRequestLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Richiedi accesso o cancellazione dei dati")
    )
}

/*
 * Resolves, picks and applies the app's interface language, and provides small settings widgets.
 * The supported-language map drives both the resolution, which tries device language tags first
 * and then the region, and the picker dialog, which lists an automatic entry and then every map
 * entry in order. Choosing a row passes its code to NomadLanguage.set. The locale that
 * NomadLanguage reports also picks the path prefix of the policy page link.
 */
/**
 * linkedMapOf keeps insertion order, so the picker shows languages in exactly this order. Keys are
 * lowercase primary language subtags, matched against the normalized device tags.
 */
val nomadLanguages = linkedMapOf(
    "it" to "Italiano",
    "en" to "English",
    "fr" to "Français",
    "es" to "Español",
    "pt" to "Português",
    "de" to "Deutsch",
    "nl" to "Nederlands",
    "ro" to "Română",
    "hr" to "Hrvatski",
    "sl" to "Slovenščina",
    "cs" to "Čeština",
    "pl" to "Polski",
    "hu" to "Magyar",
    "bg" to "Български"
)

/**
 * Returns a key of nomadLanguages. The first device tag with a supported primary subtag wins, and
 * only then is the region consulted. For example, ["en-GB"] with "IT" gives "en", ["ja"] with "BE"
 * gives "fr", and ["ja"] with "JP" gives "en". An empty tag list goes straight to the region.
 */
fun resolveNomadLanguage(tags: List<String>, country: String): String {
    // Cutting at both '-' and '_' accepts BCP 47 and underscore forms alike, so "pt_BR" becomes
    // "pt". The return inside let exits the whole function on the first match.
    tags.map { it.lowercase(Locale.ROOT).substringBefore('-').substringBefore('_') }
        .firstOrNull { it in nomadLanguages }?.let { return it }
    // No supported device language: fall back to the region
    return when (country.uppercase(Locale.ROOT)) {
        "IT", "SM", "VA" -> "it"; "FR", "MC" -> "fr"; "BE", "LU" -> "fr"
        "ES" -> "es"; "PT", "BR" -> "pt"; "DE", "AT" -> "de"
        "CH", "LI" -> "de"; "NL" -> "nl"; "RO", "MD" -> "ro"
        "HR" -> "hr"; "SI" -> "sl"; "CZ" -> "cs"; "PL" -> "pl"
        "HU" -> "hu"; "BG" -> "bg"; else -> "en"
    }
}

@Composable
fun AppLanguageButton() {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }, content = languageButtonLabel)
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }, content = languageCloseButtonLabel) },
            title = appLanguageTitle,
            text = {
                Column(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    val selected = NomadLanguage.manual(context)
                    // A new map is built with the automatic entry first, because plus keeps the
                    // left map's order and appends the supported languages after it. Each row
                    // closes the dialog before applying its code.
                    linkedMapOf("" to tr("Automatica")).plus(nomadLanguages).forEach { (code, label) ->
                        TextButton(onClick = {
                            open = false
                            NomadLanguage.set(context, code)
                        }, modifier = Modifier.fillMaxWidth()) {
                            // With a null onClick the radio button is display-only, and taps go to
                            // the enclosing full-width row button.
                            RadioButton(selected = selected == code, onClick = null)
                            Spacer(Modifier.width(10.dp))
                            // The weight makes the label take the remaining row width after the
                            // radio button and spacer.
                            Text(label, modifier = Modifier.weight(1f))
                        }
                    }
                    Text(tr("Segue le lingue del dispositivo. Se non sono disponibili, usa la regione come ripiego."), style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}


/**
 * Italian pages sit at the site root, while other languages get a code segment. For example, "fr"
 * with the default page yields the path fr/privacy-app/.
 */
fun privacyUrl(context: Context, page: String = "privacy-app"): String {
    val code = NomadLanguage.locale(context).language
    val prefix = if (code == "it") "" else "$code/"
    return "https://driftway.example/$prefix$page/"
}

@Composable
fun PrivacyLinks() {
    val context = LocalContext.current
    Column {
        TextButton(onClick = {
            context.startActivity(Intent(context, PrivacyActivity::class.java))
        }, content = privacyButtonLabel)
        TextButton(onClick = {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:privacy@driftway.example")
                })
            }
        }, content = dataRequestLabel)
    }
}

@Composable
fun NomadBrandWordmark(width: Dp = 154.dp) {
    // The box is 0.34 of the width tall, while the image is required to be 0.808 of it. At 154dp
    // that is about 52dp against 124dp. Unbounded bottom-aligned wrapping lets the image overflow
    // upward, and the clip trims it to the rounded box.
    Box(
        modifier = Modifier
            .width(width)
            .height(width * 0.34f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White),
        contentAlignment = Alignment.BottomCenter
    ) {
        Image(
            painter = painterResource(id = R.drawable.nomad_whale_logo),
            contentDescription = "Driftway · Vita Itinerante",
            modifier = Modifier.width(width).wrapContentHeight(Alignment.Bottom, unbounded = true)
                .requiredHeight(width * 0.808f),
            contentScale = ContentScale.Fit
        )
    }
}
