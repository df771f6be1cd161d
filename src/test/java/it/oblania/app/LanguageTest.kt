/*
 * Checks language handling. Choosing English relabels the app after the activity is recreated, and
 * Automatic returns to the device language. An unsupported device language falls back on its
 * region. tr translates catalog phrases through the application and returns other phrases only
 * formatted.
 */
package it.oblania.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class LanguageTest : AppTest() {
    @Test
    fun englishChoiceAndAutomaticFollowsDevice() {
        val app = start()
        assertTrue(shown("Il mio camper"))
        click("Lingua")
        click("English")
        // On API 33+ the platform recreates the activity when the app's locales change.
        app.recreate()
        assertTrue(shown("My camper"))
        assertTrue(shown("Plan your next holiday"))
        assertTrue(shown("Update the app"))
        click("Log in")
        assertTrue(shown("Username or email"))
        assertTrue(shown("Privacy and personal data"))
        // Goes back from the login screen to home, where the Language entry is.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Language")
        click("Automatic")
        app.recreate()
        assertTrue(shown("Il mio camper"))
        assertEquals("it", NomadLanguage.locale(context).language)
    }

    @Test
    @Config(qualifiers = "ja-rBE")
    fun aDeviceInBelgiumWithAnUnsupportedLanguageGetsFrench() {
        start()
        assertEquals("fr", NomadLanguage.locale(context).language)
    }

    @Test
    fun deviceLanguageThenRegionResolve() {
        // Device languages are tried in order, then the region. "ja" in BE gives French. "pt_BR"
        // after "ja" wins over the IT region. An empty list with "ch" gives German, and Japanese
        // in JP ends at English.
        assertEquals("fr", resolveNomadLanguage(listOf("ja"), "BE"))
        assertEquals("en", resolveNomadLanguage(listOf("ja-JP"), "JP"))
        assertEquals("pt", resolveNomadLanguage(listOf("ja", "pt_BR"), "IT"))
        assertEquals("de", resolveNomadLanguage(emptyList(), "ch"))
    }

    @Test
    fun trTranslatesCatalogPhrasesAndFormatsOthers() {
        NomadLanguage.set(context, "en")
        assertEquals("Saved stops: 3", tr("Tappe salvate: %1\$s", 3))
        // A phrase with no English entry comes back in Italian, with its placeholders filled.
        assertEquals("Frase 2 di 5", tr("Frase %1\$s di %2\$s", 2, 5))
        val application = nomadApplication
        // Without an application, tr returns the Italian text formatted. Both the application and
        // the language are restored so later tests don't inherit them.
        nomadApplication = null
        assertEquals("Tappe salvate: 3", tr("Tappe salvate: %1\$s", 3))
        nomadApplication = application
        NomadLanguage.set(context, "")
    }
}
