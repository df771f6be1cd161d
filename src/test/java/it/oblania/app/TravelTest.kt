/*
 * End-to-end trip tests on a tall Italian screen. They cover a trip's creation, dates, archiving,
 * reactivation and deletion, and a damaged archive that warns once and refuses saves. They also
 * cover stops that are added, edited, moved, marked, reordered and deleted, a shared maps text
 * that joins the selected trip, route legs with a Google Maps directions link, and camper searches
 * by country plus the Park4night app. Results are checked both on screen and in AppStorage.
 * Started intents come through opened, which waits up to 10 s for one.
 */
package it.oblania.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall screen keeps the trip's buttons and stops on screen, where clicks reach them.
@Config(qualifiers = "it-rIT-h1600dp")
@RunWith(AndroidJUnit4::class)
class TravelTest : AppTest() {
    private fun stopActions(index: Int, action: String) {
        // The index selects a stop's menu by its position in the displayed list.
        compose.onAllNodesWithContentDescription("Azioni della tappa")[index].performClick()
        click(action)
    }

    /** Picks a day of this month in the date picker opened by the field. */
    private fun pickDay(field: String, day: Int) {
        click(field, substring = true)
        // The day must exist in the current month. 5, 10 and 20 do in every month.
        val label = LocalDate.now().withDayOfMonth(day).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
        // The leading space keeps day 1 from matching "11" or "21" inside a longer label.
        compose.onAllNodesWithText(" $label", substring = true).onFirst().performClick()
        click("Conferma")
    }

    /**
     * Reads the stops of the first stored trip straight from storage, not from the screen.
     */
    private fun stops() = AppStorage.loadTrips(context).trips.first().stops

    private fun opened(): Intent? {
        val app = shadowOf(context as Application)
        // peek leaves the intent queued for nextStartedActivity to take. waitUntil throws after 10
        // s.
        compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    @Test
    fun tripIsMadeDatedArchivedReactivatedAndDeleted() {
        val first = start()
        click("Apri i viaggi")
        click("Nuovo viaggio")
        type("Nome viaggio", "Sicilia")
        click("Salva")
        click("Nome e date")
        type("Nome viaggio", "Sicilia 2026")
        // A return on the 5th before a departure on the 10th triggers the order error. Moving the
        // return to the 20th fixes it, and the 10th to the 20th inclusive is 11 days.
        pickDay("Rientro", 5)
        pickDay("Partenza", 10)
        assertTrue(shown("Il rientro deve essere uguale o successivo alla partenza"))
        pickDay("Rientro", 20)
        click("Salva")
        assertTrue(shown("Sicilia 2026 – dal 10/", substring = true))
        assertTrue(shown("11 gg", substring = true))
        click("Archivia vacanza")
        // The second click goes to the last node with this text, the one that confirms the
        // archiving.
        clickLast("Archivia vacanza")
        assertTrue(AppStorage.loadTrips(context).trips.single { it.name == "Sicilia 2026" }.archived)
        click("Riattiva vacanza")
        clickLast("Riattiva vacanza")
        // Restarting shows that the reactivation was persisted, since the trip is listed again.
        first.close()
        start()
        click("Apri i viaggi")
        assertTrue(shown("Sicilia 2026 – dal", substring = true))
        click("Elimina questo viaggio")
        click("Elimina viaggio")
        assertEquals("Vacanza eliminata", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Il mio primo viaggio"), AppStorage.loadTrips(context).trips.map { it.name })
    }

    @Test
    fun damagedArchiveWarnsOnceAndRefusesSaves() {
        // Both the main key and its backup hold text that isn't valid JSON, so neither can be
        // loaded.
        context.getSharedPreferences("the_nomad_whale_data", 0).edit().putString("trips", "[x").putString("trips_backup", "[y").commit()
        start()
        assertTrue(shown("Attenzione: archivio viaggi"))
        click("Ho capito")
        click("Apri i viaggi")
        // Once acknowledged, the warning does not return when the trips screen opens.
        assertFalse(shown("Attenzione: archivio viaggi"))
        click("Nuovo viaggio")
        type("Nome viaggio", "Sardegna")
        click("Salva")
        assertEquals("Salvataggio non riuscito. Le modifiche NON sono state applicate.", ShadowToast.getTextOfLatestToast())
        // The refused save leaves the damaged stored text exactly as it was.
        assertEquals("[x", context.getSharedPreferences("the_nomad_whale_data", 0).getString("trips", null))
    }

    @Test
    fun stopsAreAddedEditedMovedMarkedOrderedAndDeleted() {
        val first = start()
        click("Apri i viaggi")
        click("Aggiungi tappa")
        type("Nome luogo o indirizzo", "Roma")
        // The 12 km is checked again after the restart, on screen.
        type("Km dal punto precedente", "12")
        click("Aggiungi al viaggio")
        click("Inserisci più tappe da un elenco")
        // The blank line is skipped, so three lines make two stops.
        type("Un luogo per riga", "Napoli\n\nBari")
        click("Aggiungi tutte")
        stopActions(0, "Modifica")
        type("Nome luogo o indirizzo", "Roma centro")
        click("Salva modifiche")
        stopActions(0, "Sposta giù")
        assertEquals(listOf("Napoli", "Roma centro", "Bari"), stops().map { it.name })
        // At this point the order is Napoli, Roma centro, Bari, so the second toggle marks Roma
        // centro as visited.
        compose.onAllNodes(isToggleable())[1].performClick()
        click("Riordina tappe")
        // A 1 s hold starts the drag, then 20 moves of −15 px lift Bari 300 px, above both other
        // stops.
        compose.onNodeWithContentDescription("Trascina Bari").performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(20) { moveBy(Offset(0f, -15f)) }
            up()
        }
        click("Salva ordine")
        assertEquals(listOf("Bari", "Napoli", "Roma centro"), stops().map { it.name })
        // Deleting the first stop, Bari, leaves Napoli and Roma centro.
        stopActions(0, "Elimina")
        click("Elimina tappa")
        first.close()
        start()
        click("Apri i viaggi")
        assertTrue(shown("12 km dal punto precedente"))
        assertEquals(listOf("Napoli" to false, "Roma centro" to true), stops().map { it.name to it.visited })
    }

    @Test
    fun sharedMapsTextBecomesAStopOfTheSelectedTrip() {
        AppStorage.saveTrips(context, listOf(Trip(1, "Nord"), Trip(2, "Sud")))
        AppStorage.saveSelectedTripId(context, 2)
        val share = mainIntent().setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Colosseo https://maps.app.goo.gl/abc123")
        val scenario = start(share)
        try {
            assertTrue(shown("Importa un luogo"))
            click("Aggiungi al viaggio")
        } finally {
            // The app replaces a consumed share with a MAIN intent; the scenario knows its activity by the SEND one.
            scenario.onActivity { it.intent = share }
        }
        val trips = AppStorage.loadTrips(context).trips
        // The trip that wasn't selected gets no stop.
        assertEquals(emptyList<CamperStop>(), trips[0].stops)
        assertEquals(listOf("Colosseo" to "https://maps.app.goo.gl/abc123"), trips[1].stops.map { it.name to it.sourceUrl })
    }

    @Test
    fun routeShowsEachLegAndOpensGoogleMaps() {
        // The start is coordinate text with a space. Siena's coordinates are in its link, and the
        // last stop is plain coordinates.
        AppStorage.saveTrips(context, listOf(Trip(7, "Toscana", "43.7696, 11.2558", listOf(
            CamperStop(1, "Siena", sourceUrl = "https://www.google.com/maps/place/Siena/@43.3188,11.3308,13z"),
            CamperStop(2, "42.7635,11.1124"),
        ))))
        start()
        click("Apri i viaggi")
        click("Calcola tutte le tratte")
        // Waits up to 15 s until both legs show a distance line.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(" km · ", substring = true).fetchSemanticsNodes().size == 2 }
        assertTrue(shown("Distanze OSRM", substring = true))
        click("Apri percorso in Google Maps")
        // The origin keeps its text, encoded (comma and space become %2C%20), the last stop is the
        // destination, and Siena passes by name as a waypoint.
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&origin=43.7696%2C%2011.2558&destination=42.7635%2C11.1124&waypoints=Siena&travelmode=driving",
            opened()?.data.toString(),
        )
    }

    @Test
    fun camperSearchOpensMapsWithTheCountryTermAndPark4night() {
        val locale = Locale.getDefault()
        // The default locale is set to France and restored in finally, so other tests keep their
        // own.
        Locale.setDefault(Locale.FRANCE)
        try {
            start()
            click("Apri i viaggi")
            // No area: the term of the phone's country, without the geocoder.
            click("Aree sosta camper")
            assertEquals("https://www.google.com/maps/search/?api=1&query=" + Uri.encode("Aire de camping-car"), opened()?.data.toString())
            // An area: the term of the country the geocoder finds there (Ticino uses the Italian one).
            type("Città o zona", "Lugano")
            click("Aree sosta camper")
            assertEquals("https://www.google.com/maps/search/?api=1&query=" + Uri.encode("Aree sosta camper Lugano"), opened()?.data.toString())
            click("Apri Park4night")
            // Park4night opens as its app, identified by package.
            assertEquals("fr.tramb.park4night", opened()?.`package`)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
