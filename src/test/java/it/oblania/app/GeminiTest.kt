/*
 * Drives the fault-help screen for a saved vehicle and checks where its prompt goes. A described
 * fault goes to the Gemini app as EXTRA_TEXT, is also copied to the clipboard with a toast, and
 * goes to a share chooser that wraps the same text. When only a browser resolves the web intent,
 * the web page opens instead, and an empty fault starts nothing. Each test reaches the screen
 * through openHelp, then takes the started intents from the application shadow one by one, in
 * launch order.
 */
package it.oblania.app

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class GeminiTest : AppTest() {
    private val application get() = context as android.app.Application

    /**
     * The vehicle is saved before start() so the screen's header can show brand, model and year.
     * An empty fault skips the text input, which emptyFaultSendsNothing relies on.
     */
    private fun openHelp(fault: String) {
        VehicleStore.save(context, Vehicle(mapOf("Marca" to "Fiat", "Modello" to "Ducato", "Anno" to "2019")))
        start()
        click("Utilità")
        click("Guida Guasti")
        assertTrue(shown("Fiat · Ducato · 2019"))
        if (fault.isNotEmpty()) node("Che cosa succede?").performTextInput(fault)
    }

    @Test
    fun describedFaultOpensGeminiAndIsShared() {
        openHelp("Il frigo non raffredda a 12 V")
        click("Apri direttamente in Gemini col prompt")
        val gemini = shadowOf(application).nextStartedActivity
        assertEquals("com.google.android.apps.bard", gemini.`package`)
        val prompt = gemini.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue("Fiat · Ducato · 2019" in prompt && "Il frigo non raffredda a 12 V" in prompt)
        // The clipboard must hold exactly the prompt that was sent, not a part of it.
        assertEquals(prompt, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Prompt copiato! Apertura Gemini...", ShadowToast.getTextOfLatestToast())
        click("Condividi prompt con altre app")
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated. The chooser's inner intent
        // must carry the same prompt as the Gemini one.
        @Suppress("DEPRECATION")
        assertEquals(prompt, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun withoutTheGeminiAppItsWebPageOpens() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://gemini.google.com/app"))
        shadowOf(context.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // With checkActivities(true), only intents that something resolves can start. Here that is
        // the registered browser, so the test expects the screen to end up on the web intent.
        shadowOf(application).checkActivities(true)
        openHelp("Spia motore accesa")
        click("Apri direttamente in Gemini col prompt")
        assertEquals(web.data, shadowOf(application).nextStartedActivity.data)
    }

    @Test
    fun emptyFaultSendsNothing() {
        openHelp("")
        click("Apri direttamente in Gemini col prompt")
        click("Condividi prompt con altre app")
        // Neither button may start anything with an empty fault, so the queue of started
        // activities stays null.
        assertNull(shadowOf(application).nextStartedActivity)
    }
}
