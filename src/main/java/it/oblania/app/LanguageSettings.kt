/*
 * Holds composable text lambdas for the language and privacy controls. Each one passes its fixed
 * string through tr and shows the result in a Text.
 */
package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val linguaButtonLabel: @Composable RowScope.() -> Unit = {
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
