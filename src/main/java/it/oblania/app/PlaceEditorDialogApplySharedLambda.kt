package it.oblania.app

import androidx.compose.runtime.MutableState

/** Riferimento alla funzione locale applyShared di [PlaceEditorDialog]. */
private class PlaceEditorDialogApplySharedLambda(
    private val rawShare: MutableState<String>,
    private val url: MutableState<String>,
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(shared: String) {
        // Passes the states themselves rather than their values, so each call works on their
        // current contents.
        placeEditorDialogApplyShared(rawShare, url, name, shared)
    }
}
