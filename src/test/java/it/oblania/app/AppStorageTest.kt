/*
 * Checks AppStorage's trip archive in the shared preferences file the_nomad_whale_data. Each save
 * keeps the previous archive under trips_backup, and loadTrips falls back to that backup when the
 * main trips entry is damaged or missing, saying why in its warning. When neither entry can be
 * read, saving is refused. It also checks that separately saved stops and shopping move into a
 * first trip, and that parseTrips rejects a malformed archive as a whole while filling in missing
 * or invalid fields.
 */
package it.oblania.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("the_nomad_whale_data", Context.MODE_PRIVATE)
    /**
     * Both stops share id 1, so a load can be seen giving the repeat a fresh id.
     */
    private fun trip(id: Long, name: String) = Trip(id, name, stops = listOf(CamperStop(1, "Assisi"), CamperStop(1, "Spello")))

    @Test
    fun savingKeepsThePreviousArchiveAsBackupAndLoadingRecoversFromIt() {
        assertTrue(AppStorage.saveTrips(context, listOf(trip(1, "Umbria"))))
        assertTrue(AppStorage.saveTrips(context, listOf(trip(1, "Umbria"), trip(2, "Marche"))))
        // The backup holds the archive from before the second save, so it has one trip, not two.
        assertEquals(1, AppStorage.parseTrips(prefs.getString("trips_backup", null)!!)!!.size)
        // Truncated JSON in the main entry makes loadTrips recover from the backup and keep the
        // damaged text under trips_damaged_recovery.
        prefs.edit().putString("trips", "[{\"id\":").commit()
        val recovered = AppStorage.loadTrips(context)
        assertEquals(listOf("Umbria"), recovered.trips.map { it.name })
        assertTrue(recovered.warning!!.startsWith("L'archivio principale dei viaggi risulta danneggiato"))
        assertEquals("[{\"id\":", prefs.getString("trips_damaged_recovery", null))
        // Repeated stop ids within a trip get a fresh one.
        assertEquals(listOf(1L, 2L), recovered.trips[0].stops.map { it.id })
        // With the main entry removed, the backup is used again under a different warning.
        prefs.edit().remove("trips").commit()
        assertTrue(AppStorage.loadTrips(context).warning!!.startsWith("Archivio principale assente"))
    }

    @Test
    fun unreadableMainAndBackupBlockSaving() {
        prefs.edit().putString("trips", "broken").putString("trips_backup", "also broken").commit()
        val loaded = AppStorage.loadTrips(context)
        // Even with both entries unreadable, loading yields one trip, here with id 1001.
        assertEquals(listOf(1001L), loaded.trips.map { it.id })
        assertTrue(loaded.warning!!.contains("il salvataggio dei viaggi è bloccato"))
        // saveTrips returns false and the damaged main entry is left as it was.
        assertFalse(AppStorage.saveTrips(context, loaded.trips))
        assertEquals("broken", prefs.getString("trips", null))
    }

    @Test
    fun firstLoadMigratesTheSeparateStopsAndShopping() {
        // Stops and shopping saved the separate way are joined into one trip named Il mio primo
        // viaggio on the first load, without a warning, and the result is written to trips.
        AppStorage.saveStops(context, listOf(CamperStop(7, "Orvieto", distanceKm = 40)))
        AppStorage.saveShopping(context, listOf(ShoppingItem(3, "Pane")))
        val loaded = AppStorage.loadTrips(context)
        assertNull(loaded.warning)
        assertEquals("Il mio primo viaggio", loaded.trips.single().name)
        assertEquals(listOf("Orvieto"), loaded.trips.single().stops.map { it.name })
        assertEquals(listOf("Pane"), loaded.trips.single().shoppingItems.map { it.name })
        assertNotNull(prefs.getString("trips", null))
    }

    @Test
    fun parseRejectsDamageWholeAndDefaultsMissingFields() {
        // A stop that is a number rather than an object makes the whole parse return null, not a
        // partial list.
        assertNull(AppStorage.parseTrips("[{\"id\":1,\"stops\":[1]}]"))
        // The second trip repeats id 5 and has a negative consumption, an unknown fuel type and a
        // duplicate and an empty photo. It comes back as id 6, named Viaggio 2 after its position,
        // with 11.0 L/100 km, gasolio and one photo.
        val trips = AppStorage.parseTrips("[{\"id\":5},{\"id\":5,\"consumptionL100Km\":-1,\"fuelType\":\"kerosene\",\"photos\":[\"a\",\"\",\"a\"]}]")!!
        assertEquals(listOf(5L, 6L), trips.map { it.id })
        assertEquals("Viaggio 2", trips[1].name)
        assertEquals(11.0, trips[1].costs.consumptionL100Km, 0.0)
        assertEquals("gasolio", trips[1].costs.fuelType)
        assertEquals(listOf("a"), trips[1].photos)
        // encodeTrips returns null rather than write a NaN consumption.
        assertNull(AppStorage.encodeTrips(listOf(Trip(1, "x", costs = TripCosts(consumptionL100Km = Double.NaN)))))
    }
}
