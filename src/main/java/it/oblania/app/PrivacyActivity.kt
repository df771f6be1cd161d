/*
 * Supplies a close-button label, passed through tr, that is drawn in a fixed colour instead of the
 * inherited content colour.
 */
package it.oblania.app

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

val privacyCloseButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Chiudi"),
        color = Color(0xFF126866)
    )
}

/** Shows the privacy page of privacyUrl in the app's language, with a close button. */
class PrivacyActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(NomadLanguage.context(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = privacyUrl(this)
        setContent {
            Column(Modifier.fillMaxSize()) {
                TextButton(onClick = { finish() }, content = privacyCloseButtonLabel)
                AndroidView({ WebView(it).apply { loadUrl(url) } }, Modifier.fillMaxSize())
            }
        }
    }
}
