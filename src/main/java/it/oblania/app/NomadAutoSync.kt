package it.oblania.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
fun CloudDraftGuard(active: Boolean = true) {
    // Each beginDraft pairs with one endDraft, even when active changes.
    DisposableEffect(active) {
        if (active) NomadAutoSync.beginDraft()
        onDispose {
            if (active) NomadAutoSync.endDraft()
        }
    }
}
