package it.oblania.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    @Test
    fun homeShowsSectionsAndUtilitiesOpen() {
        start()
        assertTrue(shown("Accedi"))
        assertTrue(shown("Il mio camper"))
        click("Utilità")
        assertTrue(shown("Ruote da alzare"))
    }
}
