/*
 * Stand-in for the two fuel price lists: MIMIT's average prices at www.mimit.gov.it
 * (/images/stories/carburanti/MediaRegionaleStradale.csv by region and MediaNazionaleAutostradale.csv
 * for the motorways: an "Aggiornamento dd-MM-yyyy" line, a heading, then region;fuel;mode;price rows
 * with a decimal comma) and the national averages of mappacarburanti.it (/api/prezzi/national.json:
 * date and fuels.<type>.avg). Both carry today's date (Rome) and prices built from one small table.
 */
package it.oblania.stubs

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object FuelStub {
    /** National average price per litre of each fuel. */
    private val table = mapOf("gasolio" to 1.689, "benzina" to 1.799, "gpl" to 0.719)
    private val regions = listOf(
        "Abruzzo", "Basilicata", "Calabria", "Campania", "Emilia Romagna", "Friuli Venezia Giulia", "Lazio", "Liguria",
        "Lombardia", "Marche", "Molise", "Piemonte", "Puglia", "Sardegna", "Sicilia", "Toscana", "Umbria",
        "Valle d'Aosta", "Veneto", "Provincia Autonoma di Bolzano", "Provincia Autonoma di Trento",
    )

    fun today(): LocalDate = LocalDate.now(ZoneId.of("Europe/Rome"))

    /** The price of a region (or AUTOSTRADALE): the national one plus one tenth of a cent per place in the list. */
    fun price(region: String, fuel: String): Double =
        table.getValue(fuel) + if (region == "AUTOSTRADALE") 0.1 else (regions.indexOf(region) + 1) / 1000.0

    fun csv(zones: List<String>) = "Aggiornamento ${today().format(DateTimeFormatter.ofPattern("dd-MM-uuuu"))}\n" +
        "DESCRIZIONE;TIPOLOGIA;MODALITA;PREZZO MEDIO\n" +
        zones.flatMap { zone -> table.keys.map { fuel -> "$zone;${fuel.uppercase()};self;" + String.format(Locale.ROOT, "%.3f", price(zone, fuel)).replace('.', ',') } }
            .joinToString("\n")

    object Mimit : StubService {
        override val host = "www.mimit.gov.it"
        override fun answer(request: RecordedRequest, path: String): MockResponse = when (path) {
            "/images/stories/carburanti/MediaRegionaleStradale.csv" -> MockResponse().setBody(csv(regions))
            "/images/stories/carburanti/MediaNazionaleAutostradale.csv" -> MockResponse().setBody(csv(listOf("AUTOSTRADALE")))
            else -> MockResponse().setResponseCode(404)
        }
    }

    object National : StubService {
        override val host = "mappacarburanti.it"
        override fun answer(request: RecordedRequest, path: String): MockResponse =
            if (path != "/api/prezzi/national.json") MockResponse().setResponseCode(404)
            else MockResponse().setBody(JSONObject().put("date", today().toString())
                .put("fuels", JSONObject(table.mapValues { JSONObject().put("avg", it.value) })).toString())
    }
}
