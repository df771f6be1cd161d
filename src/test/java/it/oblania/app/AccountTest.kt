package it.oblania.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import it.oblania.stubs.CloudStub
import it.oblania.stubs.StubServer
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The account screen, opened by the home "Accedi" button, against the stand-in cloud service. */
@RunWith(AndroidJUnit4::class)
class AccountTest : AppTest() {
    private val password = "una-password-lunga"
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    /** Runs the main looper and gives the network threads time until the condition holds. */
    private fun await(condition: () -> Boolean) {
        repeat(200) {
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
        }
        assertTrue(condition())
    }

    /** Waits until the app's syncs are done, the realtime echo of its own write included, so closing it leaves none running. */
    private fun settle() {
        await { NomadAutoSync.realtimeConnected.value && !NomadAutoSync.status.value.running }
        repeat(5) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        await { !NomadAutoSync.status.value.running }
    }

    /** Opens the comparison the sync asks for, sees its reason, keeps one copy and waits for the result. */
    private fun keepCopy(reason: String, copy: String, result: String) {
        await { has("Confronta le due copie") && has("Account abilitato") }
        click("Confronta le due copie")
        await { has(reason) }
        click(copy)
        await { has(result) }
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun logIn(login: String) {
        type("Username o email", login)
        type("Password", password)
        clickLast("Accedi")
        await { has("Account abilitato") }
    }

    private fun signUpAndLogIn(login: String) {
        StubServer.start()
        NomadAccount.signup("Viaggiatore", login, "$login@example.org", password)
        start()
        click("Accedi")
        logIn(login)
    }

    /** Another client of the same account: the service's API with a session of its own. */
    private fun cloud(method: String, path: String, body: JSONObject? = null, token: String? = null) = http.newCall(
        Request.Builder().url(serverUrl("https://cloud.driftway.example$path")).header("apikey", "key")
            .header("Authorization", "Bearer ${token ?: "key"}").method(method, body?.toString()?.toRequestBody()).build()
    ).execute().use { it.header("Location") ?: it.body!!.string() }

    private fun otherClient(login: String) =
        JSONObject(cloud("POST", "/auth/v1/token?grant_type=password", JSONObject().put("username", login).put("password", password))).getString("access_token")

    private fun row(token: String) = JSONArray(cloud("GET", "/rest/v1/saved_spaces?user_id=eq.${NomadAccount.scope(context)}", token = token)).getJSONObject(0)

    private fun cloudTrips(token: String) = row(token).getJSONObject("data").getJSONObject("state").getJSONArray("trips").let { trips ->
        List(trips.length()) { trips.getJSONObject(it).getString("name") }
    }

    /** The other client renames a trip in the cloud copy, at the revision it read. */
    private fun rename(token: String, from: String, to: String) {
        val row = row(token)
        val trips = row.getJSONObject("data").getJSONObject("state").getJSONArray("trips")
        (0 until trips.length()).map(trips::getJSONObject).first { it.getString("name") == from }.put("name", to)
        val written = cloud("PATCH", "/rest/v1/saved_spaces?user_id=eq.${NomadAccount.scope(context)}&revision=eq.${row.getLong("revision")}",
            JSONObject().put("data", row.getJSONObject("data")).put("revision", row.getLong("revision") + 1), token)
        assertEquals(1, JSONArray(written).length())
    }

    private fun phoneTrips() = AppStorage.loadTrips(context).trips.map { it.name }

    @Test
    fun signUpLogInRemindersGuestImportAndLogOut() {
        AppStorage.saveTrips(context, listOf(Trip(5, "Senza account")))
        start()
        click("Accedi")
        click("Registrati")
        type("Nome", "Ada")
        type("Username", " Ada ")
        type("Email", "ada@example.org")
        type("Password (almeno 12 caratteri)", password)
        click("Crea account")
        await { has("Controlla l’email") }
        click("Accedi")
        logIn("ada")
        assertTrue(has("ada@example.org"))
        compose.onNode(isToggleable()).performScrollTo().performClick()
        await { has("Promemoria email attivati") && has("Account abilitato") }
        assertTrue(NomadAccount.member(context).getBoolean("email_notifications"))
        await { NomadAccount.dataPrefs(context, "nomad_sync").contains("base") }
        click("Importa viaggi senza account")
        click("Importa nel mio account")
        await { has("Dati locali importati") }
        assertEquals(listOf("Il mio primo viaggio", "Senza account"), phoneTrips())
        click("Esci dall’account")
        click("Esci")
        await { has("Sei uscito dall’account") }
        assertEquals("", NomadAccount.scope(context))
        assertEquals(listOf("Senza account"), phoneTrips())
    }

    @Test
    fun googleSignInComesBackThroughTheAppScheme() {
        val first = start()
        click("Accedi")
        click("Continua con Google")
        val application = context as Application
        await { shadowOf(application).peekNextStartedActivity() != null }
        val browser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val callback = cloud("GET", browser.data.toString().substringAfter("cloud.driftway.example"))
        assertTrue(callback.startsWith("it.oblania.app://auth-callback#access_token="))
        first.close()
        // Launched as the browser does; the app then replaces its intent, so this scenario cannot close it.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(callback), context, MainActivity::class.java))
        await { has("Accesso Google completato") && has("Account abilitato") }
        assertEquals(CloudStub.GOOGLE_EMAIL, NomadAccount.email(context))
        click("Esci dall’account")
        click("Esci")
        await { NomadAccount.scope(context).isEmpty() }
        // An expired sign-in reaches the running app (singleTask) over its open screen, which shows why it failed.
        val app = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app, Intent(Intent.ACTION_VIEW, Uri.parse("it.oblania.app://auth-callback#access_token=scaduto")))
        await { has("Accesso scaduto. Ripeti l’accesso Google") }
    }

    @Test
    fun tripReachesTheCloudAndARealtimeChangeComesBack() {
        signUpAndLogIn("bruno")
        val other = otherClient("bruno")
        AppStorage.saveTrips(context, listOf(Trip(7, "Sardegna", "Genova", listOf(CamperStop(8, "Olbia")))))
        await { cloudTrips(other) == listOf("Sardegna") }
        await { NomadAutoSync.realtimeConnected.value && !NomadAutoSync.status.value.running }
        rename(other, "Sardegna", "Corsica")
        await { phoneTrips() == listOf("Corsica") }
        assertEquals(listOf("Olbia"), AppStorage.loadTrips(context).trips[0].stops.map { it.name })
    }

    @Test
    fun aSecondPhoneAndConflictsOfferBothCopies() {
        signUpAndLogIn("carla")
        val other = otherClient("carla")
        AppStorage.saveTrips(context, listOf(Trip(7, "Sardegna")))
        await { cloudTrips(other) == listOf("Sardegna") }
        // A second phone: the app's files are new, the same account signs in.
        settle()
        closeApp()
        File(context.applicationInfo.dataDir, "shared_prefs").list().orEmpty()
            .forEach { context.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
        start()
        click("Accedi")
        logIn("carla")
        keepCopy("Due copie del tuo spazio", "Usa copia web", "Copia web caricata")
        assertEquals(listOf("Sardegna"), phoneTrips())
        assertTrue(NomadAccount.dataPrefs(context, "nomad_sync").getString("recovery", "")!!.contains("Il mio primo viaggio"))
        // With the app closed, the phone and the web change the same trip.
        settle()
        closeApp()
        AppStorage.saveTrips(context, listOf(Trip(7, "Elba")))
        rename(other, "Sardegna", "Capri")
        start()
        click("Account")
        keepCopy("Lo stesso dato è stato modificato", "Usa copia telefono", "Copia del telefono salvata nel cloud")
        assertEquals(listOf("Elba"), cloudTrips(other))
        assertEquals(listOf("Elba"), phoneTrips())
        await { !NomadAutoSync.status.value.review }
    }

    /** A state write from a closed screen leaves Compose's apply of later writes pending, so a later callback went unseen. */
    @Test
    fun closingTheAppWhileTheAccountLoadsWritesNoStateAfterwards() {
        signUpAndLogIn("dario")
        val written = mutableListOf<Any>()
        // The member status is asked for when the screen opens again; the stand-in answers only after the app has closed.
        val observer = synchronized(CloudStub) {
            click("Torna all’app")
            click("Account")
            closeApp()
            Snapshot.registerGlobalWriteObserver { synchronized(written) { written += it } }
        }
        Thread.sleep(1_000)
        observer.dispose()
        assertEquals(emptyList<Any>(), synchronized(written) { written.toList() })
    }
}
