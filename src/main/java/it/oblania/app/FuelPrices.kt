/*
 * Fetches the national average price of one fuel from a JSON service and parses it into a
 * FuelQuote. fetch downloads the body with timeouts and a size cap. parse then checks the fuel
 * name, date and price.
 */
package it.oblania.app

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FuelPrices {
    const val ENDPOINT = "https://mappacarburanti.it/api/prezzi/national.json"
    const val CREDIT = "Mappa Carburanti Italia (mappacarburanti.it) — dati MIMIT, licenza CC0."

    fun parse(json: String, fuel: String): FuelQuote {
        require(fuel in setOf("gasolio", "benzina", "gpl")) { "Carburante non supportato" }
        val root = JSONObject(json)
        // Parsing as an ISO date and printing it back rejects malformed dates; missing keys below
        // make the JSON getters throw.
        val date = LocalDate.parse(root.getString("date")).toString()
        val price = root.getJSONObject("fuels").getJSONObject(fuel).getDouble("avg")
        require(price.isFinite() && price > 0.0) { "Prezzo carburante non valido" }
        return FuelQuote(price, date)
    }

    suspend fun fetch(fuel: String): FuelQuote = withContext(Dispatchers.IO) {
        val connection = (URL(serverUrl(ENDPOINT)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "OblaNia/1.0.2")
        }
        try {
            // Any status other than 200 fails with IllegalStateException before the body is read.
            check(connection.responseCode == 200) { "Servizio carburanti non disponibile (HTTP ${connection.responseCode})" }
            // Read in chunks, refusing bodies larger than one million characters
            val body = connection.inputStream.bufferedReader().use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(4096)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // Checked before appending: with 998,000 characters held, a 4096-character
                    // read would pass the cap and throw.
                    check(builder.length + read <= 1_000_000) { "Risposta carburanti troppo grande" }
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }
            parse(body, fuel)
        } finally {
            connection.disconnect()
        }
    }
}
