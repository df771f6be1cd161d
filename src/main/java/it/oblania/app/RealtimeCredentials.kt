package it.oblania.app

/**
 * Not a data class, so equality is by identity, not field values.
 */
class RealtimeCredentials(val url: String, val key: String, val token: String, val owner: String) {
    // Keeps the keys and token out of any log or debugger dump.
    override fun toString() = "RealtimeCredentials(redacted)"
}
