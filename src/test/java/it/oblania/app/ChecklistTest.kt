/*
 * Drives the checklist screen and checks what AppStorage keeps. A departure tick survives a
 * restart, and Azzera clears only the list on screen. Own equipment is trimmed when added, stored
 * ticked, and removed together with its tick.
 */
package it.oblania.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChecklistTest : AppTest() {
    /**
     * A departure check; the home card counts it among 32 controls.
     */
    private val check = "Controlla pneumatici, luci e specchi"

    @Test
    fun departureTickSurvivesRestartAndAzzeraClearsIt() {
        start()
        click("0 di 32 controlli")
        assertTrue(shown("Controllo partenza"))
        click(check)
        // The app is launched anew before reading the count, so the tick has to come from storage.
        start().close()
        start()
        assertTrue(shown("1 di 32 controlli"))
        click("Checklist")
        node(check).assertIsOn()
        click("Arrivo")
        // Azzera on the Arrivo list leaves the departure tick in place; only Azzera on Prima di
        // partire clears it.
        click("Azzera")
        click("Prima di partire")
        node(check).assertIsOn()
        click("Azzera")
        node(check).assertIsOff()
        assertFalse(AppStorage.loadChecklist(context)[check] == true)
    }

    @Test
    fun ownEquipmentIsAddedTickedAndRemoved() {
        start()
        click("Checklist")
        click("Attrezzatura")
        assertTrue(shown("Attrezzatura a bordo"))
        // Leading and trailing spaces are dropped when the item is stored.
        node("Aggiungi nuova attrezzatura").performTextInput("  Macchina del caffè ")
        click("+")
        assertEquals(listOf("Macchina del caffè"), AppStorage.loadCustomEquipment(context))
        click("Macchina del caffè")
        assertEquals(true, AppStorage.loadChecklist(context)["Macchina del caffè"])
        click("Elimina")
        assertFalse(shown("Macchina del caffè"))
        assertEquals(emptyList<String>(), AppStorage.loadCustomEquipment(context))
        assertEquals(null, AppStorage.loadChecklist(context)["Macchina del caffè"])
        // With the field empty after the first add, + stores nothing.
        click("+")
        assertEquals(emptyList<String>(), AppStorage.loadCustomEquipment(context))
    }
}
