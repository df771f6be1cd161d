/*
 * Persists the app's lists, trip archive, selected trip id and a maps key as JSON strings or
 * primitives in one preferences store. Most load methods parse inside runCatching and return
 * whatever was read before a failure, or an empty result. Trips get extra protection. saveTrips
 * encodes the archive, re-parses it, moves the current valid main archive into a backup slot and
 * writes with commit. loadTrips falls back from the main archive to the backup, and then to a
 * first trip built from the standalone stops and shopping lists. Unreadable archive text is kept
 * under a separate damaged key.
 */
package it.oblania.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object AppStorage {
    private const val PREFS = "the_nomad_whale_data"
    private const val TRIPS_KEY = "trips"
    private const val TRIPS_BACKUP_KEY = "trips_backup"
    /**
     * Holds the last unreadable main archive text. loadTrips writes it when parsing fails, and
     * saveTrips writes it when it replaces an unreadable main entry; nothing here reads it back.
     */
    private const val TRIPS_DAMAGED_KEY = "trips_damaged_recovery"

    /**
     * Every accessor goes through this single store, so all keys used below share one namespace.
     */
    private fun prefs(context: Context) =
        NomadAccount.dataPrefs(context, PREFS)

    fun loadChecklist(context: Context): MutableMap<String, Boolean> {
        val map = mutableMapOf<String, Boolean>()
        // A missing entry gives an empty map the caller can fill and pass back to saveChecklist.
        val raw = prefs(context).getString("checklist", null) ?: return map
        // Malformed JSON is swallowed: keys parsed before the failure stay in the map, and values
        // that are not booleans read as false.
        runCatching {
            val json = JSONObject(raw)
            json.keys().forEach { key -> map[key] = json.optBoolean(key, false) }
        }
        return map
    }

    fun saveChecklist(context: Context, values: Map<String, Boolean>) {
        val json = JSONObject()
        values.forEach { (key, value) -> json.put(key, value) }
        // apply writes asynchronously and reports no failure, unlike the commit used for the trip
        // archive.
        prefs(context).edit().putString("checklist", json.toString()).apply()
    }


    fun loadCustomEquipment(context: Context): List<String> {
        val raw = prefs(context).getString("custom_equipment", null) ?: return emptyList()
        val list = mutableListOf<String>()
        // On a read error the entries read so far are kept.
        runCatching {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                list += array.getString(index)
            }
        }
        return list
    }

    fun saveCustomEquipment(context: Context, values: List<String>) {
        val array = JSONArray()
        values.forEach(array::put)
        prefs(context).edit().putString("custom_equipment", array.toString()).apply()
    }

    fun loadShopping(context: Context): List<ShoppingItem> {
        val raw = prefs(context).getString("shopping", null) ?: return emptyList()
        val list = mutableListOf<ShoppingItem>()
        runCatching {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val json = array.getJSONObject(index)
                // An item without an id gets the current time plus its index, so ids differ within
                // one load but change on every load. Duplicate ids are not resolved here, unlike
                // in parseTrips.
                list += ShoppingItem(
                    json.optLong("id", System.currentTimeMillis() + index),
                    json.optString("name"),
                    json.optBoolean("checked", false)
                )
            }
        }
        return list
    }

    fun saveShopping(context: Context, values: List<ShoppingItem>) {
        val array = JSONArray()
        values.forEach { item ->
            array.put(JSONObject().put("id", item.id).put("name", item.name).put("checked", item.checked))
        }
        prefs(context).edit().putString("shopping", array.toString()).apply()
    }

    fun loadStops(context: Context): List<CamperStop> {
        val raw = prefs(context).getString("stops", null) ?: return emptyList()
        val list = mutableListOf<CamperStop>()
        runCatching {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val json = array.getJSONObject(index)
                // A missing distance reads as 0, and missing text fields read as empty strings.
                list += CamperStop(
                    id = json.optLong("id", System.currentTimeMillis() + index),
                    name = json.optString("name"),
                    note = json.optString("note"),
                    sourceUrl = json.optString("sourceUrl"),
                    distanceKm = json.optInt("distanceKm", 0),
                    visited = json.optBoolean("visited", false)
                )
            }
        }
        return list
    }

    fun saveStops(context: Context, values: List<CamperStop>) {
        val array = JSONArray()
        values.forEach { stop ->
            array.put(
                JSONObject()
                    .put("id", stop.id)
                    .put("name", stop.name)
                    .put("note", stop.note)
                    .put("sourceUrl", stop.sourceUrl)
                    .put("distanceKm", stop.distanceKm)
                    .put("visited", stop.visited)
            )
        }
        prefs(context).edit().putString("stops", array.toString()).apply()
    }

    /**
     * Returns null when anything throws, such as bad JSON or a non-object element, and an empty
     * list for an empty array. Callers treat null as damaged and an empty list as valid.
     */
    internal fun parseTrips(raw: String): List<Trip>? =
        runCatching {
            val array = JSONArray(raw)
            val loadedTrips = mutableListOf<Trip>()
            val usedTripIds = mutableSetOf<Long>()
            for (index in 0 until array.length()) {
                val json = array.getJSONObject(index)
                // A duplicate id is replaced by one past the largest id seen so far. For example,
                // ids 5, 5 become 5, 6, and 5, 9, 5 become 5, 9, 10.
                val id = json.optLong("id", System.currentTimeMillis() + index).let {
                    if (it in usedTripIds) nextUniqueId(usedTripIds) else it
                }
                usedTripIds += id
                val stops = mutableListOf<CamperStop>()
                // Stop ids only need to be unique within one trip, because this set is created
                // anew for each trip.
                val usedStopIds = mutableSetOf<Long>()
                // An absent or JSON-null stops field gives an empty list, while a value that is
                // not an array throws and makes the whole parse null.
                val savedStops = if (json.has("stops") && !json.isNull("stops")) json.getJSONArray("stops") else JSONArray()
                for (stopIndex in 0 until savedStops.length()) {
                    val stopJson = savedStops.getJSONObject(stopIndex)
                    val stopId = stopJson.optLong("id", System.currentTimeMillis() + stopIndex).let {
                        if (it in usedStopIds) nextUniqueId(usedStopIds) else it
                    }
                    usedStopIds += stopId
                    stops += CamperStop(
                        id = stopId,
                        name = stopJson.optString("name"),
                        note = stopJson.optString("note"),
                        sourceUrl = stopJson.optString("sourceUrl"),
                        distanceKm = stopJson.optInt("distanceKm", 0),
                        visited = stopJson.optBoolean("visited", false)
                    )
                }
                val shoppingItems = mutableListOf<ShoppingItem>()
                val usedShoppingIds = mutableSetOf<Long>()
                // Shopping items follow the same rules as stops: null or missing means empty, and
                // duplicate ids are renumbered within the trip.
                val savedShopping = if (json.has("shoppingItems") && !json.isNull("shoppingItems")) json.getJSONArray("shoppingItems") else JSONArray()
                for (itemIndex in 0 until savedShopping.length()) {
                    val itemJson = savedShopping.getJSONObject(itemIndex)
                    val itemId = itemJson.optLong("id", System.currentTimeMillis() + itemIndex).let {
                        if (it in usedShoppingIds) nextUniqueId(usedShoppingIds) else it
                    }
                    usedShoppingIds += itemId
                    shoppingItems += ShoppingItem(
                        itemId,
                        itemJson.optString("name"),
                        itemJson.optBoolean("checked", false)
                    )
                }
                // Values are sanitized as they are read. A consumption that is missing, non-finite
                // or not positive becomes 11.0, and a negative toll becomes 0.0. Distance and fuel
                // price stay null unless finite and positive, an unknown fuel type becomes
                // gasolio, and photos lose blank entries and duplicates. A missing name becomes
                // Viaggio plus the 1-based position.
                loadedTrips += Trip(
                    id = id,
                    name = json.optString("name", "Viaggio ${index + 1}"),
                    startLocation = json.optString("startLocation", "Casa"),
                    startDate = json.optString("startDate", ""),
                    endDate = json.optString("endDate", ""),
                    archived = json.optBoolean("archived", false),
                    photos = json.optJSONArray("photos")?.let { photos ->
                        MutableList(photos.length()) { position -> photos.optString(position) }
                            .filter { photo -> photo.isNotBlank() }
                            .distinct()
                    } ?: emptyList(),
                    photoAlbum = json.optString("photoAlbum", ""),
                    costs = TripCosts(
                        consumptionL100Km = json.optDouble("consumptionL100Km", 11.0)
                            .takeIf { it.isFinite() && it > 0.0 } ?: 11.0,
                        tollCost = json.optDouble("tollCost", 0.0)
                            .takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
                        customDistanceKm = json.optDouble("customDistanceKm", Double.NaN)
                            .takeIf { it.isFinite() && it > 0.0 },
                        fuelPricePerLiter = json.optDouble("fuelPricePerLiter", Double.NaN)
                            .takeIf { it.isFinite() && it > 0.0 },
                        fuelType = json.optString("fuelType", "gasolio")
                            .takeIf { it in setOf("gasolio", "benzina", "gpl") } ?: "gasolio",
                        fuelPriceDate = json.optString("fuelPriceDate", ""),
                        fuelPriceSource = json.optString("fuelPriceSource", ""),
                        fuelRegion = json.optString("fuelRegion", ""),
                        tollRoute = json.optString("tollRoute", ""),
                        roadCharges = parseRoadCharges(json.optJSONArray("roadCharges"))
                    ),
                    stops = stops,
                    shoppingItems = shoppingItems
                )
            }
            // Returns a read-only copy, so callers cannot mutate the list that was built here.
            loadedTrips.toList()
        }.onFailure { error ->
            runCatching {
                // A failure while logging is swallowed, so the function still returns null.
                android.util.Log.e("NomadWhale", "Impossibile leggere l'archivio viaggi", error)
            }
        }.getOrNull()

    /**
     * Fixed id 1001, used whenever there is no usable trip.
     */
    private fun initialTrip(): Trip =
        Trip(1001L, "Il mio primo viaggio", "Casa")

    /**
     * Returns the trips plus an optional warning for the user. The order is: the main archive,
     * then a nonempty backup, then a newly written trip migrated from the standalone stop and
     * shopping keys.
     */
    fun loadTrips(context: Context): TripLoadResult {
        val preferences = prefs(context)
        preferences.getString(TRIPS_KEY, null)?.let { raw ->
            val loadedTrips = parseTrips(raw)
            if (loadedTrips != null) {
                // A readable but empty archive is shown as one initial trip with no message, and
                // nothing is written.
                return TripLoadResult(loadedTrips.ifEmpty { listOf(initialTrip()) })
            }

            // Keep the original, unreadable file before any possible overwrite.
            preferences.edit().putString(TRIPS_DAMAGED_KEY, raw).commit()
            // The backup counts only if it parses and holds at least one trip; an empty backup is
            // treated as no backup.
            val recoveredTrips = preferences.getString(TRIPS_BACKUP_KEY, null)
                ?.let(::parseTrips)
                ?.takeIf { it.isNotEmpty() }
            return if (recoveredTrips != null) {
                TripLoadResult(
                    recoveredTrips,
                    "L'archivio principale dei viaggi risulta danneggiato. Ho aperto la copia precedente, lasciando una copia dei dati danneggiati sul dispositivo. Controlla le tappe prima di modificarle."
                )
            } else {
                // The placeholder trip is not written here. saveTrips then refuses to write while
                // the main entry stays unreadable and the backup is missing or unreadable.
                TripLoadResult(
                    listOf(initialTrip()),
                    "I dati dei viaggi non sono leggibili e non c'è una copia di recupero valida. Il file originale è stato conservato: per evitare perdite di dati il salvataggio dei viaggi è bloccato. Non disinstallare o cancellare i dati dell'app."
                )
            }
        }

        // Reached only when no main entry exists. A nonempty backup is returned with a notice but
        // is not copied back to the main key.
        preferences.getString(TRIPS_BACKUP_KEY, null)
            ?.let(::parseTrips)
            ?.takeIf { it.isNotEmpty() }
            ?.let { recoveredTrips ->
                return TripLoadResult(
                    recoveredTrips,
                    "Archivio principale assente: ho recuperato la copia precedente dei tuoi viaggi. Controlla le tappe prima di modificarle."
                )
            }

        // Crea il primo viaggio con le tappe e la spesa salvate separatamente.
        val migrated = initialTrip().copy(
            stops = loadStops(context),
            shoppingItems = loadShopping(context)
        )
        // Migration saves through saveTrips, so the backup rules apply; the standalone stops and
        // shopping keys are left in place.
        val written = saveTrips(context, listOf(migrated))
        return TripLoadResult(
            listOf(migrated),
            if (!written) {
                "Impossibile inizializzare l'archivio. Nessuna modifica sarà considerata salvata finché non si risolve il problema."
            } else {
                null
            }
        )
    }

    /**
     * Returns null on any failure. For example, org.json rejects NaN or infinite doubles in put,
     * so such a cost value aborts the whole encoding.
     */
    internal fun encodeTrips(values: List<Trip>): String? =
        runCatching {
            val array = JSONArray()
            values.forEach { trip ->
                val tripJson = JSONObject()
                    .put("id", trip.id)
                    .put("name", trip.name)
                    .put("startLocation", trip.startLocation)
                    .put("startDate", trip.startDate)
                    .put("endDate", trip.endDate)
                    .put("archived", trip.archived)
                    .put("photos", JSONArray(trip.photos))
                    .put("photoAlbum", trip.photoAlbum)
                    .put("consumptionL100Km", trip.costs.consumptionL100Km)
                    .put("tollCost", trip.costs.tollCost)
                    .put("customDistanceKm", trip.costs.customDistanceKm ?: JSONObject.NULL)
                    .put("fuelPricePerLiter", trip.costs.fuelPricePerLiter ?: JSONObject.NULL)
                    .put("fuelType", trip.costs.fuelType)
                    .put("fuelPriceDate", trip.costs.fuelPriceDate)
                    .put("fuelPriceSource", trip.costs.fuelPriceSource)
                    .put("fuelRegion", trip.costs.fuelRegion)
                    .put("tollRoute", trip.costs.tollRoute)
                    .put("roadCharges", encodeRoadCharges(trip.costs.roadCharges))
                val stopsJson = JSONArray()
                trip.stops.forEach { stop ->
                    stopsJson.put(
                        JSONObject()
                            .put("id", stop.id)
                            .put("name", stop.name)
                            .put("note", stop.note)
                            .put("sourceUrl", stop.sourceUrl)
                            .put("distanceKm", stop.distanceKm)
                            .put("visited", stop.visited)
                    )
                }
                tripJson.put("stops", stopsJson)
                val shoppingJson = JSONArray()
                trip.shoppingItems.forEach { item ->
                    shoppingJson.put(JSONObject().put("id", item.id).put("name", item.name).put("checked", item.checked))
                }
                tripJson.put("shoppingItems", shoppingJson)
                array.put(tripJson)
            }
            array.toString()
        }.onFailure { error ->
            runCatching { android.util.Log.e("NomadWhale", "Errore durante la codifica JSON", error) }
        }.getOrNull()

    fun saveTrips(context: Context, values: List<Trip>): Boolean {
        // A false result means nothing was written, whether encoding, validation or the commit
        // failed.
        val serialized = encodeTrips(values) ?: return false

        // Non copiare mai un archivio invalido/danneggiato sopra l'ultimo backup valido.
        if (parseTrips(serialized) == null) return false

        // Both current entries are read before anything is written, so the old main text can still
        // become the backup.
        val preferences = prefs(context)
        val currentMain = preferences.getString(TRIPS_KEY, null)
        val currentBackup = preferences.getString(TRIPS_BACKUP_KEY, null)
        // The main text counts as valid if it parses, even when it holds no trips.
        val validMain = currentMain?.takeIf { parseTrips(it) != null }

        // Se l'archivio principale e la copia sono entrambi illeggibili il salvataggio è bloccato.
        if (currentMain != null && validMain == null && currentBackup?.let { parseTrips(it) } == null) {
            // For example, if the main entry is truncated text and there is no backup, the save is
            // refused. The damaged text then stays the only copy of the data.
            android.util.Log.e("NomadWhale", "Salvataggio bloccato: archivio principale e copia danneggiati")
            return false
        }

        // Un archivio principale valido diventa il backup; uno illeggibile viene conservato in TRIPS_DAMAGED_KEY.
        val editor = preferences.edit().putString(TRIPS_KEY, serialized)
        // After a save that replaces a valid main archive, the backup holds the archive from
        // before that save: saving A and then B leaves B as main and A as backup. An unreadable
        // main goes to the damaged key instead, overwriting any earlier damaged copy, and the
        // backup is kept.
        validMain?.let { editor.putString(TRIPS_BACKUP_KEY, it) }
            ?: currentMain?.let { editor.putString(TRIPS_DAMAGED_KEY, it) }

        // commit writes synchronously and returns whether the write succeeded; that result is what
        // callers receive.
        val written = editor.commit()
        if (!written) android.util.Log.e("NomadWhale", "Scrittura persistente SharedPreferences fallita")
        return written
    }

    /**
     * Returns -1 when no trip was ever selected.
     */
    fun loadSelectedTripId(context: Context): Long =
        prefs(context).getLong("selected_trip_id", -1L)

    fun saveSelectedTripId(context: Context, tripId: Long) {
        prefs(context).edit().putLong("selected_trip_id", tripId).apply()
    }

    /**
     * Returns an empty string when no key is stored.
     */
    fun loadMapsApiKey(context: Context): String =
        prefs(context).getString("maps_api_key", null).orEmpty()

    fun saveMapsApiKey(context: Context, key: String) {
        // The key is trimmed before storage, so surrounding whitespace is never saved.
        prefs(context).edit().putString("maps_api_key", key.trim()).apply()
    }
}

/** An id that is not yet in use: one past the largest. */
internal fun nextUniqueId(used: Set<Long>): Long = (used.maxOrNull() ?: 0L) + 1
