/*
 * Robolectric and Compose tests for the trip parts. The UI tests call start() and open the trips.
 * They then act through the AppTest helpers click, type and shown, and check what was saved by
 * re-reading AppStorage. The other tests call the pure helpers directly: litres from distance, the
 * two fuel price parsers, road charge JSON and album naming. The tests share the nomad.server
 * system property, which one test changes and restores. They also share the stored first trip.
 */
package it.oblania.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.oblania.stubs.FuelStub
import it.oblania.stubs.MediaStub
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TripPartsTest : AppTest() {
    /**
     * Re-reads storage on every call, so each check sees what the screen last saved. first()
     * throws NoSuchElementException if no trip is stored.
     */
    private fun trip() = AppStorage.loadTrips(context).trips.first()

    @Test
    fun estimateFromRegionalListThenManualPriceWithTollsAndCampsite() {
        start()
        click("Apri i viaggi")
        click("Costi viaggio")
        // Substring match, since the prompt continues past this text.
        assertTrue(shown("Aggiungi il prezzo al litro", substring = true))
        type("Km manuali", "500")
        click("Italia")
        click("Lombardia")
        // Choosing Italia and then Lombardia asks for the regional list. The fetch is
        // asynchronous, so the next line polls storage for up to 10 s.
        click("Aggiorna prezzo MIMIT")
        compose.waitUntil(10_000) { trip().costs.fuelPricePerLiter != null }
        assertEquals(1.698, trip().costs.fuelPricePerLiter!!, 1e-9)
        // The stored source and date come with the price; the date is compared as the ISO string
        // from LocalDate.toString.
        assertEquals(listOf(DailyFuel.CREDIT, FuelStub.today().toString()), trip().costs.let { listOf(it.fuelPriceSource, it.fuelPriceDate) })
        // The toll prompt stays until a toll total is entered or Nessun pedaggio is chosen.
        assertTrue(shown("Indica il pedaggio o seleziona Nessun pedaggio", substring = true))
        type("Totale pedaggi", "40")
        click("Aggiungi sosta o campeggio")
        type("Nome o località", "Camping Lago")
        type("Importo in euro", "30")
        click("Salva")
        // 500 km at 11 L/100 km: 55 litres at € 1,698 (93,39), tolls 40, campsite 30.
        assertTrue(shown("€ 163,39"))
        click("Usa prezzo manuale")
        type("Prezzo manuale", "2")
        // At a manual price of 2: 55 L × 2 = 110, plus tolls 40 and campsite 30, gives 180,00.
        assertTrue(shown("€ 180,00"))
        // The toll total is not kept among the road charges; only the campsite is, with id 1.
        assertEquals(listOf(RoadCharge(1, RoadChargeKind.CAMPSITE, "Camping Lago", 30.0)), trip().costs.roadCharges)
    }

    @Test
    fun nationalPriceIsTakenAndAnUnreachableListIsSaid() {
        start()
        click("Apri i viaggi")
        click("Costi viaggio")
        click("Aggiorna prezzo MIMIT")
        compose.waitUntil(10_000) { trip().costs.fuelPricePerLiter != null }
        // With no region chosen, the price comes from the national source, FuelPrices.CREDIT, not
        // DailyFuel.CREDIT.
        assertEquals(FuelPrices.CREDIT, trip().costs.fuelPriceSource)
        val server = System.getProperty("nomad.server")
        // Appending /unreachable makes the next fetch fail. The finally block restores the address
        // even if the wait times out. System.setProperty rejects null, so the property must
        // already be set.
        System.setProperty("nomad.server", "$server/unreachable")
        try {
            click("Aggiorna prezzo MIMIT")
            // Looked for without scrolling: scrolling the card away would end its fetch.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Listino non raggiungibile. Riprova o inserisci il prezzo manualmente.").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            System.setProperty("nomad.server", server)
        }
    }

    @Test
    fun shoppingItemIsAddedCheckedAndRemoved() {
        start()
        click("Apri i viaggi")
        click("Spesa")
        assertTrue(shown("La lista spesa è vuota per questa vacanza"))
        click("Aggiungi prodotto")
        type("Aggiungi prodotto a questa vacanza", "Gas")
        // The add button is reached by its content description rather than by text.
        compose.onNodeWithContentDescription("Aggiungi prodotto").performClick()
        click("Acqua")
        // Gas and Acqua are both unchecked, so two items remain to buy.
        assertTrue(shown("2 da comprare"))
        node("Gas").performScrollTo()
        // After scrolling to Gas, the first toggleable node is taken as its checkbox; one item is
        // left to buy.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(shown("1 da comprare"))
        click("Rimuovi")
        // Only Acqua remains and keeps id 2, so ids are not renumbered after Gas is removed.
        assertEquals(listOf(ShoppingItem(2, "Acqua")), trip().shoppingItems)
    }

    @Test
    fun pickedAndTakenPhotosArePublishedToTheTripAlbum() {
        // Registers MediaStub for the "media" authority, so MediaStore inserts land there. The
        // test can then read back their bytes and column values.
        val media = Robolectric.setupContentProvider(MediaStub::class.java, "media")
        val photo = byteArrayOf(-1, -40, -1, 1, 2, 3)
        val picked = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })!!
        context.contentResolver.openOutputStream(picked)!!.use { it.write(photo) }
        val scenario = start()
        click("Apri i viaggi")
        click("Foto Vacanza")
        click("Aggiungi foto")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.waitUntil(10_000) { trip().photos.isNotEmpty() }
        val trip = trip()
        // The trip had no album, so it gets the one named by vacationAlbumName.
        assertEquals(vacationAlbumName(trip), trip.photoAlbum)
        val saved = Uri.parse(trip.photos.single())
        assertArrayEquals(photo, media.bytes(saved))
        // RELATIVE_PATH must end with "/", and IS_PENDING 0 means the entry was completed and made
        // visible.
        assertEquals(PhotoAlbums.path(trip.photoAlbum) + "/", media.values(saved)!!.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(0, media.values(saved)!!.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertTrue(shown("Album · " + trip.photoAlbum))
        click("Scatta ora")
        val shot = byteArrayOf(-1, -40, -1, 4, 5, 6)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
            // The capture intent carries an EXTRA_OUTPUT uri made by the app. The test writes the
            // shot there and returns an empty result Intent, as a camera app does.
            context.contentResolver.openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(shot) }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        }
        compose.waitUntil(10_000) { trip().photos.size == 2 }
        // The taken photo is appended after the picked one.
        assertArrayEquals(shot, media.bytes(Uri.parse(trip().photos.last())))
    }

    @Test
    fun fuelLitresNeedPositiveFiniteInputs() {
        // 250 km at 6 L/100 km gives 15 L.
        assertEquals(15.0, fuelLiters(250.0, 6.0)!!, 1e-9)
        // Null, zero and negative inputs give null. So does Double.MAX_VALUE × 200, which
        // overflows to Infinity and is not finite.
        listOf(null to 6.0, 250.0 to null, 0.0 to 6.0, 250.0 to -1.0, Double.MAX_VALUE to 200.0)
            .forEach { (km, consumption) -> assertNull(fuelLiters(km, consumption)) }
    }

    @Test
    fun mimitListIsReadDatedAndMatchedByRegion() {
        // The list has a BOM, a date line in dd-MM-yyyy and a column header. Lombardia is kept,
        // with its comma decimal read as 1.712. The rows without a price, with abc, with -1 or
        // with Infinity are dropped. AUTOSTRADALE maps to DailyFuel.HIGHWAY, and fuel names are
        // lowercased.
        val list = DailyFuel.parse(
            "\uFEFFAggiornamento 15-12-2026\nDESCRIZIONE;TIPOLOGIA;MODALITA;PREZZO\n" +
                "Lombardia;Gasolio;self;1,712\nLazio;Benzina;self\nLazio;GPL;self;abc\nVeneto;GPL;self;-1\n" +
                "Sicilia;Benzina;self;Infinity\nAUTOSTRADALE;Gasolio;self;1.801\n",
        )
        val date = LocalDate.of(2026, 12, 15)
        assertEquals(listOf(OfficialFuel(date, "Lombardia", "gasolio", 1.712), OfficialFuel(date, DailyFuel.HIGHWAY, "gasolio", 1.801)), list)
        assertEquals("Data del listino MIMIT assente", assertThrows(IllegalStateException::class.java) { DailyFuel.parse("Lazio;Gasolio;self;1,7") }.message)
        // The date is present, but neither row gives a valid price, so parsing fails as empty.
        assertEquals("Listino ufficiale vuoto", assertThrows(IllegalStateException::class.java) { DailyFuel.parse("Aggiornamento 15-12-2026\nx\nLazio;Gasolio;0") }.message)
        assertTrue(DailyFuel.usable(date, date) && DailyFuel.usable(date, date.plusDays(1)))
        // A list counts as usable on its own date and the day after. It is not usable two days
        // later, or when its date is after the second argument.
        assertFalse(DailyFuel.usable(date, date.plusDays(2)) || DailyFuel.usable(date.plusDays(1), date))
        // Matching ignores "Autonoma", letter case, and an apostrophe against a space.
        assertTrue(DailyFuel.sameRegion("Provincia di Bolzano", "Provincia Autonoma di Bolzano") && DailyFuel.sameRegion("Valle d'Aosta", "VALLE D AOSTA"))
        assertFalse(DailyFuel.sameRegion("Lazio", "Lombardia"))
    }

    @Test
    fun nationalPricesNeedAKnownFuelADateAndAPositivePrice() {
        // Builds {"date", "fuels": {"gpl": {"avg"}}} for one fuel.
        fun json(date: String, avg: Double) = JSONObject().put("date", date).put("fuels", JSONObject().put("gpl", JSONObject().put("avg", avg))).toString()
        assertEquals(FuelQuote(0.719, "2026-12-16"), FuelPrices.parse(json("2026-12-16", 0.719), "gpl"))
        // "metano" is not an accepted fuel, and a zero average is refused.
        assertThrows(IllegalArgumentException::class.java) { FuelPrices.parse(json("2026-12-16", 0.719), "metano") }
        assertThrows(IllegalArgumentException::class.java) { FuelPrices.parse(json("2026-12-16", 0.0), "gpl") }
        assertThrows(Exception::class.java) { FuelPrices.parse(json("16/12/2026", 0.719), "gpl") }
        // "gasolio" is accepted but missing from the JSON, so reading it fails.
        assertThrows(Exception::class.java) { FuelPrices.parse(json("2026-12-16", 0.719), "gasolio") }
    }

    @Test
    fun roadChargesRoundTripAndDropBadEntries() {
        val charges = listOf(RoadCharge(1, RoadChargeKind.VIGNETTE, "Svizzera", 40.0), RoadCharge(2, RoadChargeKind.STOPOVER, "Area Po", 0.0))
        assertEquals(charges, parseRoadCharges(encodeRoadCharges(charges)))
        // Each appended entry is dropped. They are: a non-object, kind TOLL, a negative amount, a
        // blank place, id 0, a repeat of id 1, and a non-numeric amount. The zero-amount stopover
        // above is kept.
        val stored = encodeRoadCharges(charges).put("x")
            .put(JSONObject().put("id", 3).put("kind", "TOLL").put("place", "A1").put("amount", 5))
            .put(JSONObject().put("id", 4).put("kind", "CAMPSITE").put("place", "Lago").put("amount", -1))
            .put(JSONObject().put("id", 5).put("kind", "CAMPSITE").put("place", " ").put("amount", 5))
            .put(JSONObject().put("id", 0).put("kind", "CAMPSITE").put("place", "Lago").put("amount", 5))
            .put(JSONObject().put("id", 1).put("kind", "CAMPSITE").put("place", "Lago").put("amount", 5))
            .put(JSONObject().put("id", 6).put("kind", "ROAD_TAX").put("place", " Austria ").put("amount", "n/a"))
        assertEquals(charges, parseRoadCharges(stored))
        // A null and an empty array both give an empty list.
        assertEquals(emptyList<RoadCharge>(), parseRoadCharges(null) + parseRoadCharges(JSONArray()))
    }

    @Test
    fun albumNamesAreCleanDatedAndKeptApart() {
        val trip = Trip(7, "Sardegna/Corsica?", startDate = "2026-06-28", endDate = "2026-07-10")
        // "/" becomes a space and "?" is removed. The start and end months come from the dates,
        // written as Italian month names.
        assertEquals("Sardegna Corsica · Giugno 2026 – Luglio 2026", vacationAlbumName(trip))
        // A name of only dots and spaces falls back to "Vacanza". The given YearMonth is used
        // because the trip has no dates.
        assertEquals("Vacanza · Marzo 2027", vacationAlbumName(Trip(8, " .. "), YearMonth.of(2027, 3)))
        val first = PhotoAlbums.tripAlbum(context, trip)
        // The album follows the trip id: the same id under another name gets the same album.
        assertEquals(first, PhotoAlbums.tripAlbum(context, trip.copy(name = "Altro")))
        // Another trip with the same name and dates gets the " (2)" suffix.
        assertEquals("$first (2)", PhotoAlbums.tripAlbum(context, trip.copy(id = 8)))
        // An album already set on the trip is kept unchanged.
        assertEquals("Il mio album", PhotoAlbums.tripAlbum(context, trip.copy(id = 9, photoAlbum = "Il mio album")))
    }
}
