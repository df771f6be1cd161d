/*
 * Fetches text over HTTP and returns the body only when the status is 200 and the body fits within
 * a size limit; serverUrl can reroute the address to a server on this machine.
 */
package it.oblania.app

import java.net.HttpURLConnection
import java.net.URL

/**
 * With the nomad.server setting (a test or start on this machine), https://HOST/PATH goes to
 * SERVER/HOST/PATH; on a phone the address stays as it is.
 */
fun serverUrl(url: String): String = System.getProperty("nomad.server")?.let { "$it/" + url.substringAfter("://") } ?: url

fun requestText(url: String, limit: Int = 2_000_000, userAgent: String? = null): String {
    val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 8000
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent)
        connection.readTimeout = 12000
        connection.useCaches = false
        // Redirects are not followed, so any 3xx status fails the check below.
        connection.instanceFollowRedirects = false
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) error("Servizio non disponibile (HTTP $status)")

        val output = StringBuilder()
        connection.inputStream.bufferedReader().use { reader ->
            val buffer = CharArray(4096)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                // The limit counts chars and is checked before each append. For limit 10, a
                // 12-char body fails and no partial text is returned.
                if (output.length + read > limit) error("Risposta troppo grande")
                output.appendRange(buffer, 0, read)
            }
        }
        return output.toString()
    } finally {
        connection.disconnect()
    }
}
