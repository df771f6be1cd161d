/*
 * Translates trip and vehicle JSON between the Android layout and the web envelope in both
 * directions, and looks up stored coordinates for a single stop. toWeb merges Android trips and
 * the vehicle into a deep copy of an existing envelope, so fields only the web keeps (coordinates,
 * web ids, fuel quotes, checks, photos) survive where the Android record can still be matched.
 * fromWeb rebuilds the Android trips array and vehicle object from an envelope, dropping web-only
 * fields. Records are matched across sides through localId, so an id derived in fromWeb finds the
 * same web record when toWeb runs later.
 */
package it.oblania.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object CloudCodec {
    /**
     * Pairs each Android vehicle label with its web key; toWeb copies label to key and fromWeb
     * copies key back to label, so every entry is carried both ways as a string.
     */
    private val vehicleFields = mapOf(
        "Marca" to "brand",
        "Modello" to "model",
        "Anno" to "year",
        "Chilometri" to "km",
        "Km aggiornati" to "kmUpdated",
        "Altezza al primo asse (cm)" to "axleHeight",
        "Numero assi" to "axles",
        "Targa" to "plate",
        "Paese targa" to "plateCountry",
        "Ultimo tagliando" to "serviceDate",
        "Intervallo tagliando" to "serviceMonths",
        "Scadenza RCA" to "insuranceDate",
        "Sospesa dal" to "insurancePaused",
        "Ultimo pagamento bollo" to "taxPaid",
        "Scadenza bollo" to "taxDate"
    )

    /**
     * Round-trips through text to get a deep copy, so edits to the result never reach the base
     * envelope or the trip being read.
     */
    private fun copy(value: JSONObject) = JSONObject(value.toString())
    /**
     * A null array yields an empty list; getJSONObject throws if an element is not an object, and
     * it returns the stored instances themselves, which fromWeb relies on when it compares stops
     * by identity.
     */
    private fun JSONArray?.items() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

    // Uses the stored numeric id when present, otherwise derives a stable positive id from the first
    // six bytes of the SHA-256 of the web id.
    fun JSONObject.localId(): Long {
        // A numeric web id also passes here, because optString turns the number 42 into "42".
        optLong("androidId").takeIf { it > 0L }?.let { return it }
        optString("id").toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        // getString throws when no positive androidId or numeric id exists and "id" is absent. Six
        // bytes fold big-endian into at most 2^48 - 1, so after adding one the result lies between
        // 1 and 2^48.
        return MessageDigest.getInstance("SHA-256").digest(getString("id").toByteArray())
            .take(6).fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) } + 1L
    }
    /**
     * Keeps an existing non-blank web id; otherwise builds one from the Android number, so source
     * id 17 becomes "android-17".
     */
    private fun webId(value: JSONObject?, source: JSONObject) =
        value?.optString("id")?.takeIf { it.isNotBlank() } ?: "android-${source.getLong("id")}"

    // The first stop counts as departure unless the trip came from the web without one.
    private fun JSONObject.departure() =
        optJSONArray("stops").items().firstOrNull()?.takeIf {
            // "has" and "optBoolean" read the trip, not the stop. A trip with an androidId came from
            // Android, which always writes the departure first; a web trip has one only when its
            // first stop is marked as such.
            optBoolean("androidHasDeparture") || it.optString("kind") == "Partenza" || has("androidId")
        }

    /**
     * Returns "lon,lat" only while the stop still matches the name, and for a non-departure stop
     * also the link, that the caller expects. Passing a null stopId selects the trip's departure,
     * where only the name is compared.
     */
    fun point(envelope: JSONObject, tripId: Long, stopId: Long?, name: String, link: String): String? {
        val trip = envelope.optJSONObject("state")?.optJSONArray("trips").items()
            .firstOrNull { it.localId() == tripId } ?: return null
        val stop = if (stopId != null) trip.optJSONArray("stops").items()
            .firstOrNull { it.localId() == stopId } else trip.departure()
        if (stop == null || stop.optString("name") != name || stopId != null && stop.optString("link") != link)
            return null
        // A missing or non-numeric value reads as NaN and fails isFinite, so absent and
        // out-of-range coordinates are treated alike.
        val latitude = stop.optDouble("lat", Double.NaN).takeIf { it.isFinite() && it in -90.0..90.0 }
        val longitude = stop.optDouble("lon", Double.NaN).takeIf { it.isFinite() && it in -180.0..180.0 }
        if (latitude == null || longitude == null) return null
        // Longitude comes first: lat 45.1 and lon 9.2 give "9.2,45.1".
        return "$longitude,$latitude"
    }

    /**
     * trips is matched to the base trips by Android id; vehicle supplies "data" labels and
     * "wishes".
     */
    fun toWeb(trips: JSONArray, vehicle: JSONObject, base: JSONObject): JSONObject {
        val root = copy(base)
        // A new state object is attached to root only by the final put.
        val state = root.optJSONObject("state") ?: JSONObject()
        val currentTrips = state.optJSONArray("trips").items().associateBy { it.localId() }
        val webTrips = trips.items().map { trip ->
            val old = currentTrips[trip.getLong("id")]
            // A trip never seen before starts with empty checks; a known one keeps every web field
            // not overwritten below.
            val webTrip = if (old == null) JSONObject().put("checks", JSONObject()).put("vignettes", 0) else copy(old)
            webTrip.put("id", webId(old, trip)).put("androidId", trip.getLong("id"))
                .put("name", trip.optString("name"))
                .put("startLocation", trip.optString("startLocation"))
                .put("start", trip.optString("startDate"))
                .put("end", trip.optString("endDate"))
                .put("archived", trip.optBoolean("archived")).put("example", false)
                .put("consumption", trip.optDouble("consumptionL100Km", 11.0))
                .put("tolls", trip.optDouble("tollCost"))
                .put("customDistance", trip.opt("customDistanceKm") ?: JSONObject.NULL)
                .put("fuelType", trip.optString("fuelType", "gasolio"))
                .put("fuelRegion", trip.optString("fuelRegion").ifBlank { "Italia" })
                .put("photoAlbum", trip.optString("photoAlbum"))
                .put("price", trip.opt("fuelPricePerLiter") ?: JSONObject.NULL)
            // For an official quote the web price lives inside fuelQuote; otherwise it is the
            // trip's plain price.
            val oldQuotePrice = when {
                old?.optString("fuelMode") == "official" ->
                    old.optJSONObject("fuelQuote")?.optDouble("price", Double.NaN) ?: Double.NaN
                old != null -> old.optDouble("price", Double.NaN)
                else -> Double.NaN
            }
            val localPrice = trip.optDouble("fuelPricePerLiter", Double.NaN)
            // NaN never equals NaN, so the isNaN checks stop two missing prices from counting as a
            // change. Old quote 1.85 against local 1.85 keeps the mode; local 1.79 switches to
            // manual.
            if (old == null || oldQuotePrice != localPrice && (!oldQuotePrice.isNaN() || !localPrice.isNaN()))
                webTrip.put("fuelMode", "manual")
            // Web stops are keyed by localId, which returns the androidId that toWeb stored on
            // them earlier.
            val currentStops = old?.optJSONArray("stops").items().associateBy { it.localId() }
            webTrip.put("stops", JSONArray(trip.optJSONArray("stops").items().map { stop ->
                val webStop = currentStops[stop.getLong("id")]?.let(::copy)
                    ?: JSONObject().put("kind", "Tappa")
                if (currentStops[stop.getLong("id")] != null) {
                    // Reads as link-differs OR (blank link AND name-differs). Same link "" with a
                    // renamed stop clears the coordinates; a renamed stop whose non-blank link is
                    // unchanged keeps them.
                    if (webStop.optString("link") != stop.optString("sourceUrl") || stop.optString("sourceUrl").isBlank()
                        && webStop.optString("name") != stop.optString("name")) {
                        webStop.remove("lat")
                        webStop.remove("lon")
                    }
                }
                webStop.put("id", webId(currentStops[stop.getLong("id")], stop))
                    .put("androidId", stop.getLong("id")).put("name", stop.optString("name"))
                    .put("note", stop.optString("note")).put("link", stop.optString("sourceUrl"))
                    .put("visited", stop.optBoolean("visited"))
                    .put("androidDistanceKm", stop.optInt("distanceKm"))
            }))
            // Android stops never include the departure, since fromWeb filters it out, so it is
            // prepended here exactly once.
            val oldDeparture = old?.departure()
            val departure = oldDeparture?.let(::copy) ?: JSONObject().put("id", "android-origin-${trip.getLong("id")}").put("link", "").put("note", "").put("visited", false)
            // For a new departure oldDeparture is null and the comparison is always true, so the
            // fresh object gets an empty link.
            if (oldDeparture?.optString("name") != trip.optString("startLocation")) {
                departure.remove("lat")
                departure.remove("lon")
                departure.put("link", "")
            }
            departure.put("name", trip.optString("startLocation")).put("kind", "Partenza")
                .put("androidDeparture", true)
            // The flag makes departure() treat this first stop as the departure on later reads.
            webTrip.put("stops", JSONArray(listOf(departure) + webTrip.optJSONArray("stops").items()))
                .put("androidHasDeparture", true)
            // Only web ids survive for shopping items; every other field is rebuilt from the
            // Android item.
            val currentShopping = old?.optJSONArray("shopping").items().associateBy { it.localId() }
            webTrip.put("shopping", JSONArray(trip.optJSONArray("shoppingItems").items().map {
                JSONObject().put("id", webId(currentShopping[it.getLong("id")], it))
                    .put("androidId", it.getLong("id")).put("name", it.optString("name"))
                    .put("checked", it.optBoolean("checked"))
            }))
            val roadCharges = trip.optJSONArray("roadCharges").items()
            // stopovers = true keeps CAMPSITE and STOPOVER charges for "costs"; false sends every
            // other kind to "roadExtras".
            fun costs(items: List<JSONObject>, current: Map<Long, JSONObject>, stopovers: Boolean) = JSONArray(items.filter {
                (it.optString("kind") in listOf("CAMPSITE", "STOPOVER")) == stopovers
            }.map { item ->
                val currentItem = current[item.getLong("id")]
                JSONObject().put("id", webId(currentItem, item))
                    .put("androidId", item.getLong("id"))
                    .put("kind", when (item.optString("kind")) {
                        "CAMPSITE" -> "Campeggio"
                        "STOPOVER" -> "Area di sosta"
                        "ROAD_TAX" -> "Tassa stradale"
                        else -> "Vignetta"
                    }).put("name", item.optString("place"))
                    .put("value", item.optDouble("amount"))
            })
            // Both old lists are pooled, so a charge keeps its web id even if its kind moves it to
            // the other list.
            val oldCosts = (old?.optJSONArray("costs").items() + old?.optJSONArray("roadExtras").items())
                .associateBy { it.localId() }
            // The vignette total that fromWeb turned into a charge now travels as a roadExtras
            // entry, so the counter is reset.
            webTrip.put("costs", costs(roadCharges, oldCosts, true))
                .put("roadExtras", costs(roadCharges, oldCosts, false)).put("vignettes", 0)
        }
        state.put("trips", JSONArray(webTrips))
        // A current id that no longer names a trip falls back to the first trip, or "" when there
        // are none.
        if (webTrips.none { it.optString("id") == state.optString("current") })
            state.put("current", webTrips.firstOrNull()?.optString("id") ?: "")
        // The default profile is used only when the base has none.
        val profile = root.optJSONObject("profile") ?: JSONObject().put("name", "").put("country", "IT")
            .put("framing", JSONObject().put("zoom", 1).put("rotation", 0))
        val data = vehicle.optJSONObject("data") ?: JSONObject()
        val webVehicle = profile.optJSONObject("vehicle") ?: JSONObject()
        // Missing labels become empty strings, never absent keys.
        vehicleFields.forEach { (android, web) -> webVehicle.put(web, data.optString(android)) }
        webVehicle.put("insuranceStatus", if (data.optString("Sospesa") == "true") "suspended" else "active")
        profile.put("vehicle", webVehicle).put("home", data.optString("Casa"))
        // Framing is replaced only when a photo is set; unparsable zoom or rotation fall back to
        // 1.0 and 0.0.
        data.optString("Foto").takeIf { it.isNotBlank() }?.let {
            profile.put("framing", JSONObject().put("zoom", data.optString("Foto zoom").toDoubleOrNull() ?: 1.0)
                .put("rotation", data.optString("Foto rotazione").toDoubleOrNull() ?: 0.0))
        }
        // The whole label map is kept, minus the photo, so fromWeb can restore labels that
        // vehicleFields does not cover.
        profile.put("androidData", copy(data).apply { remove("Foto") })
        val wishTargets = profile.optJSONArray("wishes").items().associateBy { it.optString("id") }
        // A wish with a blank id takes the id and photo of the web wish at the same index, or
        // "android-wish-<index>" when none exists there.
        profile.put("wishes", JSONArray(vehicle.optJSONArray("wishes").items().mapIndexed { index, wish ->
            val id = wish.optString("id").ifBlank {
                profile.optJSONArray("wishes").items().getOrNull(index)?.optString("id") ?: "android-wish-$index"
            }
            JSONObject().put("id", id).put("name", wish.optString("name"))
                .put("link", wish.optString("link")).put("description", wish.optString("description"))
                .put("photo", (wishTargets[wish.optString("id")] ?: wish.optString("id").takeIf { it.isBlank() }?.let { profile.optJSONArray("wishes").items().getOrNull(index) })?.opt("photo") ?: JSONObject.NULL)
        }))
        return root.put("state", state).put("profile", profile)
    }

    /**
     * Throws if the envelope lacks state.trips; profile parts are optional.
     */
    fun fromWeb(envelope: JSONObject): Pair<JSONArray, JSONObject> {
        // Trips without androidId get their id from localId, which is the same value toWeb later
        // uses to find them again.
        val trips = envelope.getJSONObject("state").getJSONArray("trips").items().map { trip ->
            val departure = trip.departure()
            // Unknown kinds become ROAD_TAX here; a missing name falls back to the kind, then to
            // "Costo".
            val charges = (trip.optJSONArray("costs").items() + trip.optJSONArray("roadExtras").items()).map { cost ->
                JSONObject().put("id", cost.localId())
                    .put("kind", when (cost.optString("kind")) {
                        "Vignetta" -> "VIGNETTE"
                        "Area sosta", "Area di sosta" -> "STOPOVER"
                        "Campeggio" -> "CAMPSITE"
                        else -> "ROAD_TAX"
                    }).put("place", cost.optString("name").ifBlank { cost.optString("kind", "Costo") })
                    .put("amount", cost.optDouble("value"))
            }
            val mergedCharges = charges.toMutableList()
            // The fixed id lets the same vignette entry keep one id across round trips.
            if (trip.optDouble("vignettes") > 0) mergedCharges += JSONObject().put("id", 9007199254740000L).put("kind", "VIGNETTE").put("place", "Vignette").put("amount", trip.optDouble("vignettes"))
            // With fuelMode "official" price, date and source come from fuelQuote; otherwise date
            // and source are empty.
            JSONObject().put("id", trip.localId()).put("name", trip.optString("name"))
                .put("startLocation", departure?.optString("name") ?: trip.optString("startLocation"))
                .put("startDate", trip.optString("start")).put("endDate", trip.optString("end"))
                .put("archived", trip.optBoolean("archived"))
                .put("consumptionL100Km", trip.optDouble("consumption", 11.0))
                .put("tollCost", trip.optDouble("tolls"))
                .put("customDistanceKm", trip.opt("customDistance") ?: JSONObject.NULL)
                .put("fuelPricePerLiter", if (trip.optString("fuelMode") == "official") trip.optJSONObject("fuelQuote")?.opt("price") ?: JSONObject.NULL else trip.opt("price") ?: JSONObject.NULL)
                .put("fuelPriceDate", if (trip.optString("fuelMode") == "official") trip.optJSONObject("fuelQuote")?.optString("date") ?: "" else "")
                .put("fuelPriceSource", if (trip.optString("fuelMode") == "official") trip.optJSONObject("fuelQuote")?.optString("source") ?: "" else "")
                .put("fuelType", trip.optString("fuelType", "gasolio")).put("fuelRegion", trip.optString("fuelRegion")).put("photoAlbum", trip.optString("photoAlbum"))
                .put("roadCharges", JSONArray(mergedCharges))
                .put("stops", JSONArray(trip.optJSONArray("stops").items().filter { it !== departure }.map { stop ->
                    JSONObject().put("id", stop.localId()).put("name", stop.optString("name"))
                        .put("note", stop.optString("note")).put("sourceUrl", stop.optString("link"))
                        .put("visited", stop.optBoolean("visited"))
                        .put("distanceKm", stop.optInt("androidDistanceKm"))
                }))
                .put("shoppingItems", JSONArray(trip.optJSONArray("shopping").items().map {
                    // The departure is excluded from stops by identity, which works because
                    // items() returns the same instances departure() found.
                    JSONObject().put("id", it.localId()).put("name", it.optString("name"))
                        .put("checked", it.optBoolean("checked"))
                }))
        }
        val profile = envelope.optJSONObject("profile") ?: JSONObject()
        // Starts from the stored label map, then overwrites the vehicle fields with the web
        // values.
        val data = profile.optJSONObject("androidData")?.let(::copy) ?: JSONObject()
        val vehicle = profile.optJSONObject("vehicle") ?: JSONObject()
        // Sospesa becomes "true" or "false", and zoom 1 becomes "1.0".
        vehicleFields.forEach { (android, web) -> data.put(android, vehicle.optString(web)) }
        data.put("Casa", profile.optString("home")).put("Sospesa", (vehicle.optString("insuranceStatus") == "suspended").toString())
            .put("Foto zoom", (profile.optJSONObject("framing")?.optDouble("zoom", 1.0) ?: 1.0).toString())
            .put("Foto rotazione", (profile.optJSONObject("framing")?.optDouble("rotation", 0.0) ?: 0.0).toString())
        // The gallery is always empty and wish photos are cleared, since photos stay on the web
        // side.
        return JSONArray(trips) to JSONObject().put("data", data).put("gallery", JSONArray())
            .put("wishes", JSONArray(profile.optJSONArray("wishes").items().map {
                JSONObject().put("id", it.optString("id")).put("name", it.optString("name"))
                    .put("link", it.optString("link")).put("description", it.optString("description")).put("photo", "")
            }))
    }
}
