/*
 * Compose UI tests of the camper screens, run through the AppTest helpers. Some tests seed a
 * profile straight into VehicleStore before start(). They check that profile entry validates and
 * saves, that a due policy is notified once and its alarm rescheduled, and that a wishlist link
 * can be added, opened and removed. Notifications, permissions, alarms and started activities are
 * read through Robolectric shadows.
 */
package it.oblania.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.ZoneId

@RunWith(AndroidJUnit4::class)
class VehicleTest : AppTest() {
    /**
     * Saves before start(), so the app opens with an existing profile.
     */
    private fun camper(vararg data: Pair<String, String>) =
        VehicleStore.save(context, Vehicle(mapOf("Marca" to "Fiat", "Modello" to "Ducato", *data)))

    @Test
    fun profileIsCreatedCheckedShownAndItsMileageUpdated() {
        start()
        click("Crea profilo")
        type("Marca", "Fiat"); type("Modello", "Ducato"); type("Anno", "1800")
        click("Salva profilo")
        assertTrue(shown("Inserisci un anno valido"))
        type("Anno", "2019")
        click("Paese di immatricolazione")
        node("Cerca paese").performTextInput("IT")
        // Picks the search result whose label ends in " · IT".
        click(" · IT", substring = true)
        type("Numero di targa", "ab123cd")
        click("Salva profilo")
        // The plate typed in lower case is shown upper-cased.
        assertTrue(shown("Fiat Ducato") && shown("2019") && shown("AB123CD"))
        click("Aggiorna odometro")
        type("Chilometri", "45000")
        click("Conferma chilometraggio")
        val saved = VehicleStore.load(context)
        // Confirming the mileage stamps "Km aggiornati" with today's date, and the country is
        // stored as its code.
        assertEquals(listOf("45000", today().toString(), "IT"), listOf(saved["Chilometri"], saved["Km aggiornati"], saved["Paese targa"]))
        assertTrue(shown(today().display()))
        compose.onNodeWithContentDescription("Indietro").performClick()
        assertFalse(shown("Crea il profilo del camper"))
    }

    @Test
    fun aPolicyDueIn20DaysIsNotifiedOnceAndItsTapOpensTheCamper() {
        // The policy falls 20 days ahead, inside the 30-day window. The mileage date is 3 months
        // back, so mileage is due too.
        camper("Scadenza RCA" to today().plusDays(20).toString(), "Km aggiornati" to today().minusMonths(3).toString())
        val scenario = start()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        click("Ricordamelo tra 7 giorni")
        // Postponing hides the mileage prompt.
        assertFalse(shown("Aggiorna i chilometri"))
        click("Il mio camper")
        click("Abilita notifiche promemoria")
        scenario.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Passing through STARTED back to RESUMED lets the resumed screen post the reminder once
        // the permission is granted.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Exactly one notification, the RCA one, is posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Assicurazione RCA", posted.extras.getString(Notification.EXTRA_TITLE))
        // The daily alarm, at 9:00 of the next day, gives it no more.
        manager.cancelAll()
        lateinit var alarm: ShadowAlarmManager.ScheduledAlarm
        scenario.onActivity { alarm = shadowOf(it.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!! }
        // The next alarm is due at 9:00 tomorrow, Rome time.
        assertEquals(today().plusDays(1).atTime(9, 0).atZone(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli(), alarm.triggerAtMs)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // The receiver ran, as it set the next day's alarm again.
        scenario.onActivity { assertNotNull(shadowOf(it.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()) }
        scenario.close()
        // Restarting with the notification's content intent opens the camper's maintenance screen.
        start(shadowOf(posted.contentIntent).savedIntent)
        assertTrue(shown("Manutenzione e scadenze"))
    }

    @Test
    fun aLinkWishIsAddedOpenedAndRemoved() {
        start()
        click("Più tardi")
        click("Il mio camper")
        click("Wishlist")
        click("Link")
        type("Link del prodotto", "ftp://shop.example")
        click("Aggiungi alla wishlist")
        // An ftp link is refused with a message.
        assertTrue(shown("Inserisci un link valido del negozio."))
        type("Link del prodotto", "www.shop.example/tenda")
        click("Aggiungi alla wishlist")
        assertTrue(shown("shop.example"))
        click("Apri prodotto")
        // Opening the wish starts an activity on the normalised https URL.
        assertEquals("https://www.shop.example/tenda", shadowOf(context as Application).nextStartedActivity.dataString)
        click("Rimuovi dalla wishlist")
        assertFalse(shown("shop.example"))
        assertTrue(VehicleStore.load(context).wishes.isEmpty())
    }
}
