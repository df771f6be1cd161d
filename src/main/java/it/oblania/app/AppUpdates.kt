/*
 * Opens the camper download page in the browser, with a language path segment taken from the app
 * locale, and shows a translated toast if launching the view intent throws.
 */
package it.oblania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

fun openAppDownload(context: Context) {
    val lang = NomadLanguage.locale(context).language
    // Italian uses the root path, while other languages add a segment, so "de" gives
    // ".../de/app-camper-android/#download".
    val prefix = if (lang == "it") "" else "$lang/"
    val url = "https://camper-site.example/${prefix}app-camper-android/#download"
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        Toast.makeText(
            context,
            tr("Impossibile aprire il browser."),
            Toast.LENGTH_LONG,
        ).show()
    }
}
