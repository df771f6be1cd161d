/*
 * Hosts the Compose UI and turns incoming intents into observable state for it: account callback
 * URIs with the app's own scheme, requests to open the vehicle screen, and shared plain text.
 * Intent data lands in Compose state fields, is passed down through AccountHost and NomadWhaleApp,
 * and is cleared by their consumed callbacks, which also replace the stored intent with a plain
 * MAIN one so it isn't handled twice. A pending share survives recreation through the saved-state
 * bundle, and resume and focus events are forwarded to reminder and sync code.
 */
package it.oblania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so each change recomposes the UI that reads it.
     */
    private var sharedText by mutableStateOf<String?>(null)
    private var accountCallback by mutableStateOf<Uri?>(null)
    /**
     * A counter rather than a flag, so two requests in a row still change the value.
     */
    private var vehicleRequest by mutableStateOf(0)
    private var resumeCount by mutableStateOf(0)

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so all resources use the app's chosen language.
        super.attachBaseContext(NomadLanguage.context(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the account callback is taken again from the still-pending VIEW intent.
        if (savedInstanceState != null &&
            intent?.action == Intent.ACTION_VIEW &&
            intent?.data?.scheme == "it.oblania.app"
        ) accountCallback = intent.data
        // On recreation the intent isn't read again, so the vehicle counter isn't bumped twice; an
        // unconsumed share comes back from the bundle.
        if (savedInstanceState != null) sharedText = savedInstanceState.getString("pendingSharedPlace") else receiveShare(intent)
        setContent {
            AccountHost(
                activity = this,
                callback = accountCallback,
                handled = {
                    accountCallback = null
                    if (intent?.action == Intent.ACTION_VIEW) setIntent(Intent(Intent.ACTION_MAIN))
                },
            ) { openAccount ->
                NomadWhaleApp(
                    activity = this,
                    pendingSharedPlace = sharedText,
                    vehicleRequest = vehicleRequest,
                    resumeCount = resumeCount,
                    onOpenCloudAccount = openAccount,
                    onSharedPlaceConsumed = {
                        sharedText = null
                        setIntent(Intent(Intent.ACTION_MAIN))
                    },
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null value is stored as null and read back as null.
        outState.putString("pendingSharedPlace", sharedText)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps the recreation check and the consumed callbacks
        // working on the newest intent.
        setIntent(intent)
        receiveShare(intent)
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); NomadAutoSync.windowFocused = hasFocus; if (hasFocus) NomadAutoSync.wake() }
    /**
     * Calls the reminder receiver directly with an empty intent on every resume.
     */
    override fun onResume() { super.onResume(); resumeCount += 1; VehicleReminderReceiver().onReceive(this, Intent()) }
    private fun receiveShare(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW && intent.data?.scheme == "it.oblania.app") accountCallback = intent.data
        if (intent?.getBooleanExtra("openVehicle", false) == true) vehicleRequest += 1
        if (intent?.action != Intent.ACTION_SEND || intent.type?.startsWith("text/") != true) return
        // The text is capped at 16,000 characters, so a 20,000-character share keeps only its
        // first 16,000.
        sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.take(16_000)
    }
}
