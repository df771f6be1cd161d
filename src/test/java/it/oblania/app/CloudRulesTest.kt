/*
 * Tests the rules beneath cloud sync without UI: CloudMerge's three-way merge of JSON,
 * CloudCodec's conversion between the app's trip archive and the web's space format, and
 * NomadRealtimeProtocol's reading of socket frames. Each merge case is given as base, local and
 * remote JSON text, and a conflict yields the paths changed on both sides. The codec cases encode
 * through AppStorage.encodeTrips and decode through AppStorage.parseTrips, so those two are held
 * to the codec's shape as well. The last test runs NomadRealtime against a MockWebServer on a
 * virtual clock to see an unconfirmed join lead to a second socket.
 */
package it.oblania.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the cloud sync rests on: the three-way merge, the web codec and the realtime protocol. */
@RunWith(AndroidJUnit4::class)
class CloudRulesTest {
    /**
     * Results are compared as JSON text, so key order in the output is part of what is checked.
     */
    private fun merge(base: String, local: String, remote: String) =
        CloudMerge.merge(JSONObject(base), JSONObject(local), JSONObject(remote)).toString()

    /**
     * Returns the paths CloudMerge.Conflict names; the test fails if no conflict is thrown.
     */
    private fun conflict(base: String, local: String, remote: String) =
        assertThrows(CloudMerge.Conflict::class.java) { merge(base, local, remote) }.fields

    @Test
    fun mergeJoinsChangesOfEachSideAndRefusesTheSameFieldChangedTwice() {
        // Each side changed a different field, so both changes are kept.
        assertEquals("""{"a":2,"b":3}""", merge("""{"a":1,"b":1}""", """{"a":2,"b":1}""", """{"a":1,"b":3}"""))
        // The same change on both sides is no conflict.
        assertEquals("""{"a":2}""", merge("""{"a":1}""", """{"a":2}""", """{"a":2}"""))
        // a set to 2 locally and 3 remotely is refused at path /a.
        assertEquals(listOf("/a"), conflict("""{"a":1,"b":1}""", """{"a":2,"b":1}""", """{"a":3,"b":1}"""))
    }

    @Test
    fun mergeOfListsFollowsDeletionsOrderAndNeighbours() {
        // List items are matched by their id field, not by position.
        val base = """{"l":[{"id":1,"n":"a"},{"id":2,"n":"b"},{"id":3,"n":"c"}]}"""
        // A deletion on one side and a change of another item on the other.
        assertEquals("""{"l":[{"id":1,"n":"x"},{"id":3,"n":"c"}]}""",
            merge(base, """{"l":[{"id":1,"n":"a"},{"id":3,"n":"c"}]}""", """{"l":[{"id":1,"n":"x"},{"id":2,"n":"b"},{"id":3,"n":"c"}]}"""))
        // Deleting item 2 on one side while the other edits it is a conflict at /l/2, which names
        // the id, not the index.
        assertEquals(listOf("/l/2"), conflict(base, """{"l":[{"id":1,"n":"a"},{"id":3,"n":"c"}]}""", """{"l":[{"id":1,"n":"a"},{"id":2,"n":"y"},{"id":3,"n":"c"}]}"""))
        // A new order on one side, a change on the other.
        assertEquals("""{"l":[{"id":3,"n":"c"},{"id":1,"n":"a"},{"id":2,"n":"z"}]}""",
            merge(base, """{"l":[{"id":3,"n":"c"},{"id":1,"n":"a"},{"id":2,"n":"b"}]}""", """{"l":[{"id":1,"n":"a"},{"id":2,"n":"z"},{"id":3,"n":"c"}]}"""))
        // Both sides chose different new orders, which conflicts at /l/order.
        assertEquals(listOf("/l/order"), conflict(base, """{"l":[{"id":3,"n":"c"},{"id":1,"n":"a"},{"id":2,"n":"b"}]}""", """{"l":[{"id":2,"n":"b"},{"id":1,"n":"a"},{"id":3,"n":"c"}]}"""))
        // An item inserted after 1 stays before 2 in the other side's new order.
        assertEquals("""{"l":[{"id":3,"n":"c"},{"id":1,"n":"a"},{"id":9,"n":"new"},{"id":2,"n":"b"}]}""",
            merge(base, """{"l":[{"id":1,"n":"a"},{"id":9,"n":"new"},{"id":2,"n":"b"},{"id":3,"n":"c"}]}""", """{"l":[{"id":3,"n":"c"},{"id":1,"n":"a"},{"id":2,"n":"b"}]}"""))
    }

    /**
     * A trip using most fields: a stop with URL and distance, a bought item, a regional fuel
     * price, and one campsite and one vignette charge, which go to different web lists.
     */
    private val trip = Trip(7, "Sardegna", "Genova", listOf(CamperStop(8, "Olbia", "porto", "https://maps.example/olbia", 120, true)),
        listOf(ShoppingItem(9, "Pane", true)), TripCosts(fuelPricePerLiter = 1.9, fuelRegion = "Liguria", roadCharges = listOf(
            RoadCharge(10, RoadChargeKind.CAMPSITE, "Camping Mare", 30.0), RoadCharge(11, RoadChargeKind.VIGNETTE, "Svizzera", 40.0))))
    private val vehicle = JSONObject("""{"data":{"Marca":"Fiat","Modello":"Ducato","Foto":"content://foto"},
        "wishes":[{"id":"w1","name":"Tenda","link":"","description":"verde","photo":"content://tenda"}]}""")

    /**
     * base is an earlier web copy; the codec reads fields from it that the trip itself does not
     * hold, as the second codec test shows.
     */
    private fun web(trips: List<Trip>, base: JSONObject = JSONObject()) = CloudCodec.toWeb(JSONArray(AppStorage.encodeTrips(trips)), vehicle, base)
    private fun JSONObject.trip() = getJSONObject("state").getJSONArray("trips").getJSONObject(0)
    /**
     * fromWeb returns a pair: first the trip archive, second the vehicle profile.
     */
    private fun back(web: JSONObject) = AppStorage.parseTrips(CloudCodec.fromWeb(web).first.toString())!!

    @Test
    fun codecRoundTripKeepsTripsChargesProfileAndWishes() {
        val web = web(listOf(trip))
        val webTrip = web.trip()
        val stops = webTrip.getJSONArray("stops")
        // The start location becomes the first web stop, of kind Partenza.
        assertEquals(listOf("Partenza", "Genova"), listOf(stops.getJSONObject(0).getString("kind"), stops.getJSONObject(0).getString("name")))
        // A price typed in by hand is marked manual.
        assertEquals("manual", webTrip.getString("fuelMode"))
        // The campsite charge goes to costs as Campeggio, the vignette to roadExtras as Vignetta.
        assertEquals("Campeggio", webTrip.getJSONArray("costs").getJSONObject(0).getString("kind"))
        assertEquals("Vignetta", webTrip.getJSONArray("roadExtras").getJSONObject(0).getString("kind"))
        assertEquals("Ducato", web.getJSONObject("profile").getJSONObject("vehicle").getString("model"))
        // Decoding gives back the identical trip, so the Partenza stop returns as startLocation
        // and not as an extra stop.
        assertEquals(listOf(trip), back(web))
        val profile = CloudCodec.fromWeb(web).second
        // The Foto field with a content URI is dropped from the profile data, and the wish's photo
        // is emptied.
        assertEquals(listOf("Fiat", "Ducato", false), profile.getJSONObject("data").let { listOf(it.getString("Marca"), it.getString("Modello"), it.has("Foto")) })
        assertEquals("""[{"id":"w1","name":"Tenda","link":"","description":"verde","photo":""}]""", profile.getJSONArray("wishes").toString())
        // A trip made on the web has a departure only where its first stop is marked as one.
        val fromSite = back(JSONObject("""{"state":{"trips":[{"id":"web-1","name":"Sito","tolls":0,"stops":[{"id":"s1","name":"Roma","kind":"Partenza"},{"id":"s2","name":"Napoli","kind":"Tappa"}]},
            {"id":"web-2","name":"Senza partenza","tolls":0,"stops":[{"id":"s3","name":"Bari","kind":"Tappa"}]}]}}"""))
        assertEquals(listOf("Roma", "Napoli"), listOf(fromSite[0].startLocation) + fromSite[0].stops.map { it.name })
        // With kind Tappa the first stop stays a stop and startLocation is empty.
        assertEquals(listOf("", "Bari"), listOf(fromSite[1].startLocation) + fromSite[1].stops.map { it.name })
    }

    @Test
    fun codecKeepsOfficialPricesAndVignettesAndDropsStaleCoordinates() {
        val web = web(listOf(trip))
        // The web side switches to an official price quote and adds a vignettes amount of 25.
        web.trip().put("vignettes", 25).put("fuelMode", "official").put("fuelQuote", JSONObject("""{"price":1.75,"date":"2026-12-01","source":"MIMIT"}"""))
        val official = back(web)[0]
        // The official quote comes back as the trip's price and price date.
        assertEquals(listOf(1.75, "2026-12-01"), listOf(official.costs.fuelPricePerLiter, official.costs.fuelPriceDate))
        // The vignettes amount becomes a last VIGNETTE charge named Vignette, with this fixed id.
        assertEquals(RoadCharge(9007199254740000L, RoadChargeKind.VIGNETTE, "Vignette", 25.0), official.costs.roadCharges.last())
        // Encoding again over the previous web copy keeps official mode while the price is
        // unchanged. The Vignette charge is written into roadExtras beside Svizzera, two entries
        // in all, and vignettes becomes 0.
        val kept = web(listOf(official), web).trip()
        assertEquals(listOf("official", 0, 2), listOf(kept.getString("fuelMode"), kept.getInt("vignettes"), kept.getJSONArray("roadExtras").length()))
        // Any other price turns the mode back to manual.
        assertEquals("manual", web(listOf(official.copy(costs = official.costs.copy(fuelPricePerLiter = 1.6))), web).trip().getString("fuelMode"))
        val stops = web.trip().getJSONArray("stops")
        // Coordinates added on the web: index 0 is the Partenza stop for Genova, index 1 is Olbia.
        stops.getJSONObject(0).put("lat", 44.4).put("lon", 8.9)
        stops.getJSONObject(1).put("lat", 40.9).put("lon", 9.5)
        // point finds a stop by trip id and stop id, or the start by a null stop id, and returns
        // its lon,lat as text.
        assertEquals("9.5,40.9", CloudCodec.point(web, 7, 8, "Olbia", "https://maps.example/olbia"))
        assertEquals("8.9,44.4", CloudCodec.point(web, 7, null, "Genova", ""))
        // A different source URL for the same stop gives no point.
        assertNull(CloudCodec.point(web, 7, 8, "Olbia", "https://maps.example/altro"))
        // After a new start location and a new stop URL, the encoded copy gives a point for
        // neither.
        val moved = web(listOf(trip.copy(startLocation = "Savona", stops = listOf(trip.stops[0].copy(sourceUrl = "https://maps.example/golfo")))), web)
        assertNull(CloudCodec.point(moved, 7, 8, "Olbia", "https://maps.example/golfo"))
        assertNull(CloudCodec.point(moved, 7, null, "Savona", ""))
        val renamed = web(listOf(trip.copy(stops = listOf(trip.stops[0].copy(name = "Olbia porto")))), web)
        // Renaming a stop keeps its coordinates while its id and URL stay the same.
        assertEquals("9.5,40.9", CloudCodec.point(renamed, 7, 8, "Olbia porto", "https://maps.example/olbia"))
    }

    @Test
    fun realtimeEventsAndJoin() {
        val owner = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val topic = "realtime:nomad-$owner"
        // event classifies one raw frame against the topic the client joined.
        fun event(event: String, payload: String = "{}", ref: String = "null", to: String = topic) =
            NomadRealtimeProtocol.event("""{"topic":"$to","event":"$event","payload":$payload,"ref":$ref}""", topic)
        // A phx_reply is the join's answer only with ref 1; ok means joined, error means closed.
        assertEquals("joined", event("phx_reply", """{"status":"ok"}""", "\"1\""))
        assertEquals("closed", event("phx_reply", """{"status":"error"}""", "\"1\""))
        // A reply to any other ref is ignored.
        assertEquals("ignore", event("phx_reply", """{"status":"ok"}""", "\"2\""))
        assertEquals("change", event("postgres_changes", """{"data":{"table":"saved_spaces"}}"""))
        // phx_close, phx_error and a system error all close the channel; a system ok is ignored.
        assertEquals(listOf("closed", "closed", "closed", "ignore"), listOf(event("phx_close"), event("phx_error"),
            event("system", """{"status":"error"}"""), event("system", """{"status":"ok"}""")))
        // Changes on another topic are ignored, as is text that is not JSON.
        assertEquals("ignore", event("postgres_changes", to = "realtime:nomad-other"))
        assertEquals("ignore", NomadRealtimeProtocol.event("not json", topic))
        // join builds the phx_join frame with ref 1, the ref the reply checks above expect, and
        // carries the access token in its payload.
        val join = JSONObject(NomadRealtimeProtocol.join(RealtimeCredentials("https://cloud", "key", "token", owner)))
        assertEquals(listOf(topic, "phx_join", "1", "token"), listOf(join.getString("topic"), join.getString("event"), join.getString("ref"),
            join.getJSONObject("payload").getString("access_token")))
        // An owner that is not a plain id, here one carrying a comma and a filter, makes join
        // throw.
        assertThrows(IllegalArgumentException::class.java) { NomadRealtimeProtocol.join(RealtimeCredentials("https://cloud", "key", "token", "1,user_id=neq.0")) }
    }

    @Test
    fun realtimeTriesAgainWhenTheJoinIsNeverConfirmed() {
        val server = MockWebServer()
        // Two upgrades are queued, and the server side never answers the join.
        repeat(2) { server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {})) }
        // The virtual clock lets the join timeout pass without waiting in real time.
        val clock = TestCoroutineScheduler()
        val realtime = NomadRealtime(CoroutineScope(StandardTestDispatcher(clock)),
            { RealtimeCredentials(server.url("/").toString().trimEnd('/'), "key", "token", "0f8fad5b-d9cb-469f-a165-70867728950e") }, {}, {})
        fun awaitSockets(count: Int) {
            // The socket opens on OkHttp's own threads, so due coroutines are run between real 20
            // ms sleeps, for about 5 s at most, until the server has seen the expected count.
            repeat(250) { if (server.requestCount >= count) return; clock.runCurrent(); Thread.sleep(20) }
            assertEquals(count, server.requestCount)
        }
        realtime.start()
        awaitSockets(1)
        // The join's 20 s pass unanswered, then the 1 s backoff.
        clock.advanceTimeBy(21_000)
        awaitSockets(2)
        // stop is run on the virtual clock before the mock server shuts down.
        realtime.stop()
        clock.runCurrent()
        server.shutdown()
    }
}
