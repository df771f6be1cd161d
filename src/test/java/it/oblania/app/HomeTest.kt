/*
 * Checks the first-launch welcome and the home screen. Skipping the welcome records completion in
 * WelcomeStore and shows the sections. The presentation can be reopened and paged, the update
 * entry opens a download link, and the privacy entry starts PrivacyActivity, whose WebView loads
 * the policy page. Started intents are taken one at a time through nextStarted.
 */
package it.oblania.app

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    private fun nextStarted(): Intent? = shadowOf(context as Application).nextStartedActivity

    @Test
    fun firstLaunchShowsWelcomeThenHomeWithSectionsAndAccount() {
        // The welcome is requested here, so Salta must both hide it and persist its completion.
        start(welcome = true)
        assertTrue(shown("Benvenuto a bordo"))
        click("Salta")
        assertTrue(WelcomeStore.completed(context))
        assertFalse(shown("Benvenuto a bordo"))
        assertTrue(shown("Vacanza · da impostare", substring = true))
        for (section in listOf("Viaggio", "Checklist", "Il mio camper", "Utilità")) assertTrue(section, shown(section))
        click("Rivedi la presentazione")
        // "Scopri di più" moves from the first page to the second of four.
        click("Scopri di più")
        assertTrue(shown("Pagina 2 di 4"))
        click("Salta")
        click("Aggiorna l’app")
        assertEquals("https://camper-site.example/app-camper-android/#download", nextStarted()?.dataString)
        click("Accedi")
        assertTrue(shown("Il tuo spazio in viaggio"))
    }

    @Test
    fun privacyLinkOpensThePolicyPage() {
        start()
        click("Privacy e dati personali")
        val intent = nextStarted()!!
        assertEquals(PrivacyActivity::class.java.name, intent.component?.className)
        // Robolectric only records the intent, so the activity is built from it by hand in order
        // to inspect its views.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        compose.onNodeWithText("Chiudi").assertExists()
        // A depth-first search that returns the first WebView in the tree, however deep the decor
        // view nests it.
        fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() } }
        assertEquals("https://driftway.example/privacy-app/", shadowOf(privacy.window.decorView.webView()).lastLoadedUrl)
    }
}
