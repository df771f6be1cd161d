/*
 * Supplies a close-button label, passed through tr, that is drawn in a fixed colour instead of the
 * inherited content colour.
 */
package it.oblania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val privacyCloseButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Chiudi"),
        color = Color(0xFF126866)
    )
}
