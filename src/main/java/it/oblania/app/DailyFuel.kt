/*
 * Fetches and parses official average fuel price lists in semicolon-separated CSV. fetch picks the
 * highway or regional file and downloads it on the IO dispatcher. parse then dates every row from
 * the list's first line. usable and sameRegion check how recent a list is and match region names.
 */
package it.oblania.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DailyFuel {
    private const val BASE = "https://www.mimit.gov.it/images/stories/carburanti/"
    const val HIGHWAY = "Rete autostradale"
    const val CREDIT = "Ministero delle Imprese e del Made in Italy · Osservaprezzi carburanti"

    val regions = listOf(
        "Abruzzo", "Basilicata", "Calabria", "Campania", "Emilia Romagna", "Friuli Venezia Giulia",
        "Lazio", "Liguria", "Lombardia", "Marche", "Molise", "Piemonte", "Puglia", "Sardegna",
        "Sicilia", "Toscana", "Umbria", "Valle d'Aosta", "Veneto",
        "Provincia di Bolzano", "Provincia di Trento", HIGHWAY
    )

    /**
     * True only for yesterday or today: a list dated two days back, or in the future, fails.
     */
    fun usable(date: LocalDate, now: LocalDate = today()): Boolean =
        date >= now.minusDays(1) && date <= now

    fun parse(csv: String): List<OfficialFuel> {
        val lines = csv.removePrefix("\uFEFF").lineSequence()
        val date = Regex("""Aggiornamento\s+(\d{2}-\d{2}-\d{4})""")
            .find(lines.firstOrNull().orEmpty())?.groupValues?.get(1)
            ?.let { LocalDate.parse(it, DateTimeFormatter.ofPattern("dd-MM-uuuu")) }
            ?: throw IllegalStateException("Data del listino MIMIT assente")

        // Skips the dated line and the one after it. A price like "1,789" becomes 1.789, while
        // rows without four columns or with an unparsable, infinite or non-positive price are
        // dropped.
        val prices = lines.drop(2).mapNotNull { line ->
            val columns = line.split(';')
            if (columns.size != 4) return@mapNotNull null
            val price = columns[3].trim().replace(',', '.').toDoubleOrNull()
                ?.takeIf { it.isFinite() && it > 0.0 } ?: return@mapNotNull null
            OfficialFuel(
                date = date,
                region = columns[0].trim().let { if (it.equals("AUTOSTRADALE", true)) HIGHWAY else it },
                fuel = columns[1].trim().lowercase(Locale.ROOT),
                price = price
            )
        }.toList()
        if (prices.isEmpty()) throw IllegalStateException("Listino ufficiale vuoto")
        return prices
    }

    suspend fun fetch(region: String): List<OfficialFuel> = withContext(Dispatchers.IO) {
        // Any region other than the highway gets the regional file, and the result holds every row
        // of that file, not only that region.
        val file = if (region == HIGHWAY) "MediaNazionaleAutostradale.csv" else "MediaRegionaleStradale.csv"
        parse(requestText(BASE + file))
    }

    fun sameRegion(left: String, right: String): Boolean {
        // Keeps only a to z after lowercasing, so "Provincia Autonoma di Bolzano" and "Provincia
        // di Bolzano" both become "bolzano".
        fun normalize(value: String) = value.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z]"), "")
            .replace("provinciaautonomadi", "")
            .replace("provinciadi", "")
        return normalize(left) == normalize(right)
    }
}
