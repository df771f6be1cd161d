package it.oblania.app

import java.time.LocalDate

data class Vehicle(
    val data: Map<String, String> = emptyMap(),
    val gallery: List<String> = emptyList(),
    val wishes: List<Wish> = emptyList(),
) {
    /**
     * A missing key reads as an empty string, never null.
     */
    operator fun get(key: String) = data[key].orEmpty()
    val exists: Boolean get() = get("Marca").isNotBlank() && get("Modello").isNotBlank()
    val paused: Boolean get() = get("Sospesa") == "true"

    // A mileage update is due once three months have passed since the last recorded one.
    fun mileageDue(now: LocalDate): Boolean {
        if (!exists) return false
        // Exactly three months later already counts as due; a null date gives false.
        return date(get("Km aggiornati"))?.plusMonths(3)?.let { !it.isAfter(now) } == true
    }
}
