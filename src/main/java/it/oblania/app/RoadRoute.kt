/*
 * Computes per-leg driving distance and duration for a trip by turning the start and each stop
 * into "longitude,latitude" pairs, sending them to an OSRM routing server and parsing the legs
 * into a RoadEstimate. Each point comes first from an account shared point, then from a Google
 * Maps link, then from literal coordinates in the name, and last from the platform Geocoder. Raw
 * responses are stored in private preferences under a hashed key, so cached can rebuild the
 * estimate offline. A mutex and a timestamp space out requests across concurrent calls.
 */
package it.oblania.app

import android.content.Context
import android.location.Geocoder
import android.os.SystemClock
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object RoadRoute {
    const val CREDIT = "Distanze OSRM · © OpenStreetMap contributors"
    /**
     * Guards lastRequest and is held through both the wait and the request, so concurrent
     * calculate calls queue up one at a time.
     */
    private val lock = Mutex()
    private var lastRequest = 0L
    /**
     * Matches a whole "lat, lon" text with optional signs and spaces; exponents are not accepted.
     */
    private val pair = Regex("""\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*""")

    /**
     * Stop ids are not part of this key, only names and links in order.
     */
    fun key(trip: Trip) = JSONArray(
        listOf(trip.startLocation) + trip.stops.map { JSONArray(listOf(it.name, it.sourceUrl)) }
    ).toString()

    /**
     * Swaps the order to longitude first for OSRM, e.g. "45.46, 9.19" gives "9.19,45.46", while
     * "95,10" gives null because latitude exceeds 90.
     */
    internal fun coordinates(value: String): String? {
        val match = pair.matchEntire(value) ?: return null
        val latitude = match.groupValues[1].toDouble()
        val longitude = match.groupValues[2].toDouble()
        return if (latitude in -90.0..90.0 && longitude in -180.0..180.0) "$longitude,$latitude" else null
    }

    internal fun coordinatesFromLink(link: String): String? {
        if (PlaceLinks.parse(link)?.provider != "Google Maps") return null
        val uri = runCatching { URI(link) }.getOrNull() ?: return null
        // Tries the "@lat,lon" path segment first, e.g. "/@45.4,9.1,15z" gives "9.1,45.4".
        Regex("""@(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""").find(uri.path ?: "")?.let {
            coordinates("${it.groupValues[1]},${it.groupValues[2]}")?.let { return it }
        }
        // Otherwise uses the first query or q parameter that decodes to a valid pair; decode
        // failures count as no match.
        return (uri.rawQuery ?: "").split('&').firstNotNullOfOrNull { part ->
            val item = part.split('=', limit = 2)
            if (item.size == 2 && item[0] in setOf("query", "q")) runCatching {
                coordinates(URLDecoder.decode(item[1], "UTF-8"))
            }.getOrNull() else null
        }
    }

    // Hashes the trip together with the account scope and every shared point, so a cached route
    // is dropped as soon as any of them changes.
    private fun cacheKey(context: Context, trip: Trip): String =
        MessageDigest.getInstance("SHA-256").digest((key(trip) + NomadAccount.scope(context) +
            NomadAccount.sharedPoint(context, trip.id, null, trip.startLocation, "") +
            trip.stops.joinToString { NomadAccount.sharedPoint(context, trip.id, it.id, it.name, it.sourceUrl).orEmpty() }
        ).toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Returns null on a missing entry or any parse failure, including a stored response whose leg
     * count no longer matches the stops.
     */
    fun cached(context: Context, trip: Trip): RoadEstimate? = runCatching {
        val text = context.getSharedPreferences("road_distance", Context.MODE_PRIVATE)
            .getString(cacheKey(context, trip), null) ?: return null
        parse(JSONObject(text), trip.stops.size)
    }.getOrNull()

    suspend fun calculate(context: Context, trip: Trip): RoadEstimate = withContext(Dispatchers.IO) {
        if (trip.startLocation.isBlank() || trip.startLocation.equals("Casa", true)) {
            throw IllegalArgumentException("Inserisci l’indirizzo di partenza")
        }
        // Allows at most 25 points, the start plus 24 stops.
        require(1 <= trip.stops.size && trip.stops.size < 25) { "Inserisci da 1 a 24 tappe" }
        val geocoder = Geocoder(context)
        val coords = (listOf(Triple(trip.startLocation, "", null)) +
            trip.stops.map { Triple(it.name, it.sourceUrl, it.id) })
            .map { (name, link, stopId) ->
                val sharedPoint = NomadAccount.sharedPoint(context, trip.id, stopId, name, link)
                // A shared point overrides the link, the name and the geocoder.
                if (sharedPoint != null) return@map sharedPoint
                coordinatesFromLink(link) ?: coordinates(name) ?: geocoder.getFromLocationName(name, 1)
                ?.firstOrNull()?.let { "${it.longitude},${it.latitude}" }
                ?: error("$name. Inserisci un indirizzo completo o le coordinate.")
            }.joinToString(";")
        val response = lock.withLock {
            // Keeps at least 1050 ms between two requests to the routing server.
            delay((1050 - (SystemClock.elapsedRealtime() - lastRequest)).coerceAtLeast(0))
            // Stamped after the wait, so the spacing is measured between request starts.
            lastRequest = SystemClock.elapsedRealtime()
            requestText("https://routing.openstreetmap.de/routed-car/route/v1/driving/$coords?overview=false&steps=false",
                userAgent = "OblaNia/1.0.4 Android")
        }
        // The cache is written only after parse succeeds, so failed or incomplete responses are
        // never stored.
        parse(JSONObject(response), trip.stops.size).also {
            context.getSharedPreferences("road_distance", Context.MODE_PRIVATE).edit()
                .putString(cacheKey(context, trip), response).apply()
        }
    }

    internal fun parse(data: JSONObject, stops: Int): RoadEstimate {
        if (data.optString("code") != "Ok") error("Nessun percorso stradale disponibile")
        val legs = data.getJSONArray("routes").getJSONObject(0).getJSONArray("legs")
        // N stops plus the start give N+1 points, which yield exactly N legs; only the first route
        // is read.
        if (legs.length() != stops) error("Percorso incompleto")
        return RoadEstimate(List(stops) {
            val leg = legs.getJSONObject(it)
            val distance = leg.getDouble("distance")
            val duration = leg.getDouble("duration")
            check(distance.isFinite() && duration.isFinite() && distance >= 0 && duration >= 0) { "Tratta non valida" }
            RoadLeg(distance, duration)
        })
    }
}
