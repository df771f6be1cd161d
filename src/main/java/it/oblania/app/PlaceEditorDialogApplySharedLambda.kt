package it.oblania.app

import androidx.compose.runtime.MutableState

/**
 * Applies a shared text to the place editor: the text is kept, and the place that PlaceLinks reads
 * from it fills the link and, when it has one, the name. A text without a known map link fills the
 * link with its first web link and the name with the rest.
 */
internal fun placeEditorDialogApplyShared(rawShare: MutableState<String>, url: MutableState<String>, name: MutableState<String>, shared: String) {
    rawShare.value = shared
    val place = PlaceLinks.parse(shared)
    val link = place?.url ?: firstWebLink(shared)
    val title = place?.name ?: shared.replace(link, "").trim()
    if (link.isNotBlank()) url.value = link
    if (title.isNotBlank()) name.value = title.take(250)
}

/** Riferimento alla funzione locale applyShared di [PlaceEditorDialog]. */
internal class PlaceEditorDialogApplySharedLambda(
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
