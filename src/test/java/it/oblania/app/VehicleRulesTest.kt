/*
 * Pure-logic tests of the vehicle rules, against the fixed date 2026-03-10: service and policy
 * reminders, the RCA warning for a paused policy before trips, the mileage due check, profile
 * field validation, plate design by country, wishlist drafts, and loading stored profiles. Most
 * calls take a Vehicle built by camper(). Only the last test touches storage, through
 * VehicleStore's SharedPreferences.
 */
package it.oblania.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate

@RunWith(AndroidJUnit4::class)
class VehicleRulesTest {
    /**
     * A fixed date keeps the 30-day and 14-day windows deterministic.
     */
    private val now = LocalDate.of(2026, 3, 10)
    /**
     * Starts from Marca and Modello; mapOf keeps the last value of a repeated key, so extra pairs
     * can override them.
     */
    private fun camper(vararg data: Pair<String, String>) = Vehicle(mapOf("Marca" to "Fiat", "Modello" to "Ducato", *data))

    @Test
    fun remindersComeWithin30DaysAndChangeKeyOnceExpired() {
        // The service date 2025-09-10 plus 6 months gives 2026-03-10, due today. RCA on 2026-04-09
        // is 30 days away and included; bollo on 2026-04-10 is 31 days away and left out.
        val soon = vehicleReminders(
            camper("Ultimo tagliando" to "2025-09-10", "Intervallo tagliando" to "6", "Scadenza RCA" to "2026-04-09", "Scadenza bollo" to "2026-04-10"),
            emptyList(), now,
        )
        assertEquals(
            listOf(
                Reminder("Tagliando camper/2026-03-10/Scadenza il", "Tagliando camper", "Scadenza il 10/03/2026"),
                Reminder("Assicurazione RCA/2026-04-09/Scadenza il", "Assicurazione RCA", "Scadenza il 09/04/2026"),
            ),
            soon,
        )
        // An interval out of 1..120 counts as 12 months; a past date is "Scaduto il".
        val late = vehicleReminders(camper("Ultimo tagliando" to "2025-03-09", "Intervallo tagliando" to "0"), emptyList(), now)
        // 2025-03-09 plus the fallback 12 months gives 2026-03-09, a day past. The key carries the
        // label, so it differs from the key for the same date before it expired.
        assertEquals(listOf(Reminder("Tagliando camper/2026-03-09/Scaduto il", "Tagliando camper", "Scaduto il 09/03/2026")), late)
    }

    @Test
    fun aPausedPolicyWarnsOfTripsWithin14Days() {
        val trips = listOf(
            Trip(1, "Oggi", startDate = "2026-03-10"),
            Trip(2, "Limite", startDate = "2026-03-24"),
            Trip(3, "Tardi", startDate = "2026-03-25"),
            Trip(4, "Passato", startDate = "2026-03-09"),
            Trip(5, "Archivio", startDate = "2026-03-12", archived = true),
        )
        val paused = vehicleReminders(camper("Sospesa" to "true", "Sospesa dal" to "2026-02-01"), trips, now)
        // Only trips starting 0 to 14 days ahead warn: 03-10 and 03-24 do. 03-25 is 15 days away,
        // 03-09 is past, and the archived trip is skipped. Keys read rca/trip
        // id/start/paused-since date.
        assertEquals(listOf("rca/1/2026-03-10/2026-02-01", "rca/2/2026-03-24/2026-02-01"), paused.map { it.key })
        assertEquals("Riattiva la RCA", paused[1].title)
        assertTrue(paused[1].body.contains("24/03/2026"))
        // "Sospesa dal" alone, without "Sospesa" set to true, gives no warning.
        assertTrue(vehicleReminders(camper("Sospesa dal" to "2026-02-01"), trips, now).isEmpty())
    }

    @Test
    fun mileageIsDueThreeMonthsAfterItsUpdate() {
        // 2025-12-10 plus 3 months is 2026-03-10, so it is due; the 12-11 date is not yet due.
        assertTrue(camper("Km aggiornati" to "2025-12-10").mileageDue(now))
        assertFalse(camper("Km aggiornati" to "2025-12-11").mileageDue(now))
        assertFalse(camper().mileageDue(now))
        // With no date, or without Marca and Modello, mileage is never due.
        assertFalse(Vehicle(mapOf("Km aggiornati" to "2025-01-01")).mileageDue(now))
    }

    @Test
    fun profileProblemChecksEachFieldAndMileageAlone() {
        fun problem(editingMileage: Boolean, vararg fields: Pair<String, String>) = profileProblem(mapOf(*fields), editingMileage)
        // The upper bounds are accepted: a 120-month interval, 500 cm and 2 axles.
        assertNull(problem(false, "Anno" to "2019", "Intervallo tagliando" to "120", "Altezza al primo asse (cm)" to "500", "Numero assi" to "2"))
        assertNull(problem(false, "Anno" to (today().year + 1).toString()))
        // Next year is accepted as a year; two years ahead is refused.
        assertEquals("Inserisci un anno valido", problem(false, "Anno" to (today().year + 2).toString()))
        assertEquals("Inserisci un chilometraggio valido", problem(false, "Chilometri" to "-1"))
        // While editing mileage only the mileage is checked: a missing Chilometri is invalid, and
        // year 1800 is ignored.
        assertEquals("Inserisci un chilometraggio valido", problem(true, "Anno" to "1800"))
        assertNull(problem(true, "Chilometri" to "100", "Anno" to "1800"))
        assertEquals("Inserisci un intervallo da 1 a 120 mesi", problem(false, "Intervallo tagliando" to "0"))
        // Height and axle count problems share one message.
        assertEquals("Controlla altezza al primo asse e numero di assi", problem(false, "Altezza al primo asse (cm)" to "501"))
        assertEquals("Controlla altezza al primo asse e numero di assi", problem(false, "Numero assi" to "1"))
    }

    @Test
    fun plateDesignFollowsTheCountry() {
        // The country code is matched regardless of case, and GB maps to "UK", BE to "B" and IT to
        // "I".
        assertEquals(PlateDesign("I", true, true, false, false), plateDesign("it"))
        assertEquals(PlateDesign("NL", true, false, true, false), plateDesign("NL"))
        assertEquals(PlateDesign("B", true, false, false, true), plateDesign("BE"))
        assertEquals(PlateDesign("UK", false, false, true, false), plateDesign("GB"))
        assertEquals(PlateDesign("CH", false, false, false, false), plateDesign("CH"))
    }

    @Test
    fun wishesAreMadeFromEachDraftMode() {
        // Surrounding spaces are trimmed and https is added when no scheme is given.
        assertEquals("https://www.shop.example/p", wishlistLink(" www.shop.example/p "))
        // Empty input, a non-http scheme, user info and a missing host all give null; the first
        // argument names the input in a failure message.
        listOf("", "ftp://shop.example", "https://me@shop.example", "https://").forEach { assertNull(it, wishlistLink(it)) }
        assertEquals("Tenda", wishFromDraft("text", " Tenda ", "", "", "")?.name)
        assertNull(wishFromDraft("text", " ", "", "", ""))
        val link = wishFromDraft("link", "", "www.shop.example/p", "", "")!!
        assertEquals(listOf("shop.example", "https://www.shop.example/p"), listOf(link.name, link.link))
        // An invalid link gives null even when a name is typed.
        assertNull(wishFromDraft("link", "Tenda", "shop example", "", ""))
        val photo = wishFromDraft("photo", "", "", "content://foto/1", "Portabici da quattro")!!
        assertEquals(listOf("Portabici da quattro", "content://foto/1"), listOf(photo.name, photo.photo))
        // In photo mode the name comes from the last argument. A blank value there gives null
        // despite the typed name.
        assertNull(wishFromDraft("photo", "Portabici", "", "content://foto/1", " "))
        assertNull(wishFromDraft("video", "Tenda", "", "", ""))
    }

    @Test
    fun damagedStoredProfilesLoadEmptyAndOldWishesGetStableIds() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        fun load(profile: String): Vehicle {
            // commit() writes synchronously, so the load on the next line reads the new value.
            VehicleStore.prefs(context).edit().putString("profile", profile).commit()
            return VehicleStore.load(context)
        }
        assertEquals(Vehicle(), load("{not json"))
        // A profile whose JSON lacks "gallery" and a wish "photo" field loads as an empty Vehicle,
        // while the fuller JSON below loads.
        assertEquals(Vehicle(), load("""{"data":{"Marca":"Fiat"},"wishes":[{"name":"Tenda","link":""}]}"""))
        val old = """{"data":{"Marca":"Fiat"},"gallery":["content://a"],"wishes":[{"name":"Tenda","link":"","photo":""}]}"""
        val loaded = load(old)
        assertEquals(listOf("Fiat", "content://a"), listOf(loaded["Marca"], loaded.gallery.single()))
        // Loading the same JSON twice gives the same non-blank wish id.
        assertEquals(load(old).wishes.single().id, loaded.wishes.single().id)
        assertTrue(loaded.wishes.single().id.isNotBlank())
    }
}
