/*
 * Unit tests for trip rules that don't open the UI. They cover parsing shared place links, reading
 * coordinates from text, links and route answers, camper search terms by country, and trip titles
 * with inclusive day counts. Errors are read as exception messages through runCatching.
 */
package it.oblania.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TravelRulesTest {
    @Test
    fun placeLinksReadProvidersQueriesPlacesAndTitles() {
        // A name line followed by a link yields the name, the link and the provider.
        assertEquals(ImportedPlace("Colosseo", "https://maps.app.goo.gl/abc", "Google Maps"), PlaceLinks.parse("Colosseo\nhttps://maps.app.goo.gl/abc"))
        // Surrounding brackets and a trailing dot are stripped from the link.
        assertEquals("https://maps.app.goo.gl/abc", PlaceLinks.parse("(https://maps.app.goo.gl/abc).")?.url)
        // The name comes from the q parameter, a decoded query (%20 becomes a space), or the place
        // path segment (+ becomes a space).
        assertEquals("Pisa", PlaceLinks.parse("https://maps.google.com/?q=Pisa")?.name)
        assertEquals("Piazza del Campo", PlaceLinks.parse("https://www.google.com/maps/search/?api=1&query=Piazza%20del%20Campo")?.name)
        assertEquals("Lago di Garda", PlaceLinks.parse("https://www.google.com/maps/place/Lago+di+Garda/@45.6,10.6,10z")?.name)
        // A place_id query is still accepted, but yields an empty name rather than the id.
        assertEquals("", PlaceLinks.parse("https://www.google.com/maps/search/?api=1&query=place_id:ChIJ")?.name)
        assertEquals("Google Maps", PlaceLinks.parse("https://goo.gl/maps/xyz")?.provider)
        assertEquals("Park4night", PlaceLinks.parse("Area https://park4night.com/it/place/1")?.provider)
        assertEquals("Park4night", PlaceLinks.parse("https://www.park4night.com/it/place/1")?.provider)
        // Refused: short links that aren't maps links, Google search pages, a maps path on another
        // host, and text with no link.
        assertNull(PlaceLinks.parse("https://goo.gl/other"))
        assertNull(PlaceLinks.parse("https://www.google.com/search?q=Pisa"))
        assertNull(PlaceLinks.parse("https://example.com/maps/Pisa"))
        assertNull(PlaceLinks.parse("Pisa, senza link"))
    }

    @Test
    fun roadRouteReadsCoordinatesLinksAndAnswers() {
        // Latitude-first text comes back longitude first: "45.5, 9.2" becomes "9.2,45.5".
        assertEquals("9.2,45.5", RoadRoute.coordinates("45.5, 9.2"))
        assertEquals("-3.7,-40.0", RoadRoute.coordinates("-40.0,-3.7"))
        // A latitude beyond 90 or a longitude beyond 180 is refused.
        assertNull(RoadRoute.coordinates("91,9"))
        assertNull(RoadRoute.coordinates("45.5,181"))
        assertNull(RoadRoute.coordinates("Milano"))
        // In a place link the pair after "@" is read and the zoom is dropped.
        assertEquals("11.3308,43.3188", RoadRoute.coordinatesFromLink("https://www.google.com/maps/place/Siena/@43.3188,11.3308,13z"))
        assertEquals("12.49,41.89", RoadRoute.coordinatesFromLink("https://maps.google.com/?q=41.89,12.49"))
        // %2C is decoded to the comma between the two numbers.
        assertEquals("12.49,41.89", RoadRoute.coordinatesFromLink("https://www.google.com/maps/search/?api=1&query=41.89%2C12.49"))
        assertNull(RoadRoute.coordinatesFromLink("https://www.google.com/maps/search/?api=1&query=Siena"))
        // The same "@" form on a non-Google host yields nothing.
        assertNull(RoadRoute.coordinatesFromLink("https://park4night.com/@41.89,12.49"))

        fun parse(json: String, stops: Int) = runCatching { RoadRoute.parse(JSONObject(json), stops) }
        val legs = """{"code":"Ok","routes":[{"legs":[{"distance":1500,"duration":90},{"distance":2500,"duration":29}]}]}"""
        assertEquals(RoadEstimate(listOf(RoadLeg(1500.0, 90.0), RoadLeg(2500.0, 29.0))), parse(legs, 2).getOrThrow())
        // Two legs can't satisfy three stops, so the parse fails as incomplete.
        assertEquals("Percorso incompleto", parse(legs, 3).exceptionOrNull()?.message)
        assertEquals("Nessun percorso stradale disponibile", parse("""{"code":"NoRoute","routes":[]}""", 1).exceptionOrNull()?.message)
        // A single negative distance rejects the whole answer.
        assertEquals("Tratta non valida", parse("""{"code":"Ok","routes":[{"legs":[{"distance":-1,"duration":9}]}]}""", 1).exceptionOrNull()?.message)

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        fun calculate(trip: Trip) = runCatching { runBlocking { RoadRoute.calculate(context, trip) } }.exceptionOrNull()?.message
        // A start of "Casa" is refused with the start-address message. "45,9" passes that check,
        // but zero stops then fails the range of 1 to 24.
        assertEquals("Inserisci l’indirizzo di partenza", calculate(Trip(1, "Giro", "Casa", listOf(CamperStop(1, "45,9")))))
        assertEquals("Inserisci da 1 a 24 tappe", calculate(Trip(1, "Giro", "45,9")))
    }

    @Test
    fun camperSearchTermsFollowTheCountry() {
        assertEquals("Aree sosta camper", camperSearchTerm(CamperSearch.STOP, "IT"))
        // A blank country gives the Italian term. Lowercase "fr" still matches France, and US
        // falls back to English.
        assertEquals("Campeggi", camperSearchTerm(CamperSearch.CAMP, ""))
        assertEquals("Aire de camping-car", camperSearchTerm(CamperSearch.STOP, "fr"))
        assertEquals("Wohnmobilparkplatz", camperSearchTerm(CamperSearch.PARK, "AT"))
        assertEquals("Motorhome stopover", camperSearchTerm(CamperSearch.STOP, "US"))
    }

    @Test
    fun tripTitleCountsBothEndsOfItsDates() {
        // Both ends count: the first through the third of a month is 3 days.
        assertEquals(3, tripDays(LocalDate.of(2026, 6, 1), LocalDate.of(2026, 6, 3)))
        assertEquals("Sud – dal 01/06/2026 al 03/06/2026 · 3 gg", Trip(1, "Sud", startDate = "2026-06-01", endDate = "2026-06-03").displayTitle())
        // Without an end date the title is just the name.
        assertEquals("Sud", Trip(1, "Sud", startDate = "2026-06-01").displayTitle())
        assertEquals("Nuovo viaggio", displayTripName("Nuovo Viaggio"))
    }
}
