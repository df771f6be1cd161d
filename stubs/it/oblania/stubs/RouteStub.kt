/*
 * Stand-in for the OSRM car router at routing.openstreetmap.de: answers
 * /routed-car/route/v1/driving/{lon,lat;lon,lat;...} with code "Ok" and one leg per pair of points,
 * each the great-circle distance times a road factor of 1.3, driven at 70 km/h.
 */
package it.oblania.stubs

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object RouteStub : StubService {
    override val host = "routing.openstreetmap.de"

    override fun answer(request: RecordedRequest, path: String): MockResponse {
        val points = path.substringAfter("/routed-car/route/v1/driving/", "").substringBefore('?').split(';')
            .map { point -> point.split(',').mapNotNull { it.toDoubleOrNull() } }
        if (points.size < 2 || points.any { it.size != 2 }) return MockResponse().setBody(JSONObject().put("code", "InvalidQuery").toString())
        val legs = points.zipWithNext { from, to ->
            val meters = 1.3 * meters(from[1], from[0], to[1], to[0])
            JSONObject().put("distance", meters).put("duration", meters / (70 / 3.6))
        }
        return MockResponse().setBody(JSONObject().put("code", "Ok").put("routes", JSONArray().put(JSONObject().put("legs", JSONArray(legs)))).toString())
    }

    private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val (a, b, c, d) = listOf(lat1, lon1, lat2, lon2).map(Math::toRadians)
        return 2 * 6_371_000 * asin(sqrt(sin((c - a) / 2).pow(2) + cos(a) * cos(c) * sin((d - b) / 2).pow(2)))
    }
}
