package it.oblania.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun SummaryLine(label: String, value: String) {
    // A blank value hides the label too.
    if (value.isBlank()) return
    Column {
        Text(tr(label), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ProfileInput(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(tr(label)) }, singleLine = true)
}

// Only http(s) links with a non-blank host are accepted.
fun webLink(value: String): Uri? = Uri.parse(value.trim()).takeIf {
    // Links without a host, such as "https:foo", are rejected.
    it.scheme in listOf("https", "http") && !it.host.isNullOrBlank()
}

@Composable
fun ProfilePhoto(
    value: String,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(160.dp),
    contentScale: ContentScale = ContentScale.Fit,
    description: String = "Foto"
) {
    if (value.isBlank()) return
    val context = LocalContext.current
    // Keyed on value, so a new value restarts the load and drops the old one. It starts at null,
    // so nothing is drawn until decoding ends.
    val bitmap by produceState<Bitmap?>(null, value) {
        // Decoding runs on the IO dispatcher to keep it off the main thread.
        this.value = withContext(Dispatchers.IO) { loadProfileBitmap(value, context) }
    }
    // A local copy is needed because a delegated property cannot be smart-cast to non-null.
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), description, modifier, contentScale = contentScale)
    }
}
