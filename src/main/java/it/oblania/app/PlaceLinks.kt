/*
 * Turns the first http(s) link in shared text into an ImportedPlace when its host belongs to
 * park4night or Google Maps, else returns null. The name comes from the text around the link, then
 * a query parameter, then the /place/ segment of a Maps path.
 */
package it.oblania.app

import java.net.URI
import java.net.URLDecoder

object PlaceLinks {
    fun parse(text: String): ImportedPlace? {
        val raw = Regex("https?://[^\\s<>]+", RegexOption.IGNORE_CASE)
            .find(text)?.value?.trimEnd('.', ',', ';', ')', ']', '"')
            ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val path = uri.path.orEmpty()
        val provider = when {
            host == "park4night.com" || host.endsWith(".park4night.com") -> "Park4night"
            host == "maps.app.goo.gl" -> "Google Maps"
            host == "goo.gl" && path.startsWith("/maps") -> "Google Maps"
            (host == "google.com" || host == "www.google.com" || host == "maps.google.com" ||
                host == "maps.google.it" || host == "www.google.it") &&
                (path.startsWith("/maps") || host.startsWith("maps.")) -> "Google Maps"
            else -> return null
        }
        // Pairs are split on the raw query before decoding, so an encoded & stays inside its
        // value; pairs without = are dropped and a repeated key keeps its last value.
        val parameters = uri.rawQuery.orEmpty()
            .split('&')
            .mapNotNull {
                val parts = it.split('=', limit = 2)
                if (parts.size == 2) decode(parts[0]) to decode(parts[1]) else null
            }
            .toMap()
        val title = text.replace(raw, "").trim()
        // Values that are links or place_id references are dropped as unreadable names.
        val query = (parameters["query"] ?: parameters["q"] ?: parameters["destination"] ?: "")
            .takeUnless { it.startsWith("http", true) || it.startsWith("place_id:", true) }
            .orEmpty()
        val place = if (provider == "Google Maps" && path.contains("/place/")) {
            // "/maps/place/Lago+di+Garda/@..." gives "Lago di Garda", since URLDecoder turns +
            // into a space.
            decode(uri.rawPath.substringAfter("/place/").substringBefore('/'))
        } else ""
        return ImportedPlace(
            name = title.ifBlank { query.ifBlank { place } }.take(250),
            url = raw,
            provider = provider,
        )
    }

    /**
     * A malformed escape makes decode return the raw text.
     */
    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value, "UTF-8")
    }.getOrDefault(value)
}
