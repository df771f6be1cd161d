/*
 * Turns raw draft input into optional Wish values, returning null whenever the input cannot form a
 * valid entry. wishlistLink normalizes and checks a shop link, and wishFromDraft reuses it for the
 * "link" mode. camperSupportDescription separately joins vehicle fields into one line.
 */
package it.oblania.app

import java.net.URI
import java.util.UUID

fun wishlistLink(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return null
    val candidate = trimmed.let { if ("://" in it) it else "https://$it" }
    return runCatching {
        URI(candidate).takeIf {
            // Only http or https with a non-blank host and no user info passes; any parse
            // exception becomes null through runCatching.
            it.scheme.lowercase() in setOf("http", "https") && !it.host.isNullOrBlank() && it.userInfo == null
        }?.let { candidate }
    }.getOrNull()
}

fun wishFromDraft(
    mode: String,
    title: String,
    link: String,
    photo: String,
    description: String
): Wish? {
    val cleanTitle = title.trim()
    val cleanDescription = description.trim()
    return when (mode) {
        "text" -> cleanTitle.takeIf { it.isNotBlank() }?.let {
            Wish(it, "", "", id = UUID.randomUUID().toString())
        }
        "link" -> wishlistLink(link)?.let { cleanLink ->
            Wish(cleanTitle.ifBlank { URI(cleanLink).host.removePrefix("www.") }, cleanLink, "", id = UUID.randomUUID().toString())
        }
        "photo" -> if (photo.isNotBlank() && cleanDescription.isNotBlank()) Wish(
            cleanTitle.ifBlank { cleanDescription.take(80) },
            "",
            photo,
            cleanDescription,
            UUID.randomUUID().toString()
        ) else null
        else -> null
    }
}

/**
 * Missing or blank fields are skipped, so Marca "A" and Anno "B" give "A · B", and no fields give
 * "".
 */
fun camperSupportDescription(data: Map<String, String>): String =
    listOf("Marca", "Modello", "Anno")
        .map { (data[it] ?: "").trim() }
        .filter { it.isNotBlank() }
        .joinToString(" · ")
