/*
 * Keeps the account's local data in step with the cloud while an activity is in the foreground.
 * bind feeds several triggers into one debounced request function: preference changes, lifecycle
 * events, network availability, a realtime channel, a 20-second timer and wake calls. That
 * function runs NomadAccount.sync on the IO dispatcher and reports progress through status,
 * updates and realtimeConnected. Incoming cloud data is applied only when foreground, allowApply,
 * windowFocused, manualBusy and the draft count kept by CloudDraftGuard all permit it. The
 * function returned by bind undoes its registrations and cancels its coroutine scope.
 */
package it.oblania.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Counts the caller as an open local draft while it stays in composition with active true. A
 * change of active disposes the old effect first, so begin and end calls stay paired.
 */
@Composable
fun CloudDraftGuard(active: Boolean = true) {
    DisposableEffect(active) {
        if (active) NomadAutoSync.beginDraft()
        onDispose {
            if (active) NomadAutoSync.endDraft()
        }
    }
}

/** Sincronizzazione cloud silenziosa con immediatezza realtime. */
object NomadAutoSync {
    /**
     * Each outcome of a sync attempt replaces this with a new CloudSyncStatus instead of editing
     * fields.
     */
    val status = MutableStateFlow(CloudSyncStatus())
    /**
     * Incremented after a sync that reported applied cloud data, so observers can reload; the
     * value is only a counter.
     */
    val updates = MutableStateFlow(0L)
    /**
     * Mirrors the realtime connection callback and is reset to false by bind's cleanup.
     */
    val realtimeConnected = MutableStateFlow(false)

    /** Quante bozze locali sono in modifica.
     *  > 0 = gli aggiornamenti dal cloud non vengono applicati. */
    private val drafts = AtomicInteger(0)

    /**
     * While true, request returns early, a pending debounced sync exits before starting, and the
     * apply predicate refuses cloud data.
     */
    @Volatile
    var manualBusy: Boolean = false

    /** La finestra ha il focus: senza focus gli aggiornamenti dal cloud
     *  non vengono applicati. */
    @Volatile
    var windowFocused: Boolean = false

    /** false = gli aggiornamenti dal cloud non vengono applicati;
     *  tornando a true si riprova subito. */
    @Volatile
    var allowApply: Boolean = true
        set(value) {
            // Only a false-to-true change wakes the sync; setting true while already true does
            // nothing.
            val changed = field != value
            field = value
            if (changed && value) wake()
        }

    /**
     * Wake and listener callbacks are posted here so that request and its unsynchronized local
     * state are reached from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by the latest bind. While it is null, a wake does nothing.
     */
    private var wakeAction: (() -> Unit)? = null

    fun beginDraft() {
        drafts.incrementAndGet()
    }

    fun endDraft() {
        // Clamped at zero, because an unmatched end would otherwise leave the count negative, so
        // drafts.get() would never be 0 and cloud data would never be applied. The wake then
        // retries a sync the draft had held back.
        drafts.updateAndGet { (it - 1).coerceAtLeast(0) }
        wake()
    }

    /**
     * wakeAction is read when the posted block runs, so a wake posted just before cleanup may find
     * it already cleared.
     */
    fun wake() {
        main.post { wakeAction?.invoke() }
    }

    /**
     * The scope captured here is compared again at each step, so work started for an account that
     * has since changed is dropped.
     */
    fun bind(
        activity: ComponentActivity,
        onApplied: () -> Unit,
    ): () -> Unit {
        val ctx = activity.applicationContext
        val scope = NomadAccount.scope(ctx)
        // With no account scope nothing is registered, the status is reset, and the returned
        // cleanup does nothing.
        if (scope.isBlank()) {
            status.value = CloudSyncStatus()
            return {}
        }
        // SupervisorJob keeps a failing child from cancelling the periodic loop. Main.immediate
        // keeps running, queued and debounce on the main thread.
        val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Initial value comes from the current state; the lifecycle observer updates it
        // afterwards.
        var foreground =
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        var running = false
        var queued = false
        var debounce: Job? = null
        val dataPrefs = NomadAccount.dataPrefs(ctx, "the_nomad_whale_data")
        val vehiclePrefs = NomadAccount.dataPrefs(ctx, "vehicle")
        val syncPrefs = NomadAccount.dataPrefs(ctx, "nomad_sync")

        // Schedules one sync after delayMs. A call during the delay restarts it, and a call during
        // a running sync only sets queued, so one follow-up runs afterwards. Example: calls at 0
        // ms and 400 ms with the default delay start a single sync at 1400 ms.
        fun request(delayMs: Long = 1_000L) {
            if (!foreground || manualBusy) return
            if (NomadAccount.scope(ctx) != scope) return
            // A stored conflictRevision stops automatic sync and shows the review status until the
            // key is removed.
            if (syncPrefs.contains("conflictRevision")) {
                status.value = CloudSyncStatus(
                    message = "Modifiche da confrontare: apri Account",
                    review = true,
                )
                return
            }
            if (running) {
                queued = true
                return
            }
            debounce?.cancel()
            debounce = syncScope.launch {
                delay(delayMs)
                // Checked again after the delay, because the activity may have stopped or the
                // account changed in the meantime.
                if (!foreground || manualBusy) return@launch
                if (NomadAccount.scope(ctx) != scope) return@launch
                running = true
                status.value = CloudSyncStatus(
                    message = "Aggiornamento cloud…",
                    running = true,
                )
                var again = false
                try {
                    val applied =
                        withContext(Dispatchers.IO) {
                            NomadAccount.sync(ctx) {
                                // Passed to sync as a lambda, so it reads the flags when sync
                                // evaluates it, not when this coroutine was launched.
                                foreground && allowApply && windowFocused &&
                                    !manualBusy &&
                                    drafts.get() == 0
                            }
                        }
                    // If the scope changed during the sync, nothing is reported and no follow-up
                    // is scheduled.
                    if (NomadAccount.scope(ctx) == scope) {
                        status.value = CloudSyncStatus(
                            message = if (NomadAccount.syncWarning.isNotBlank()) {
                                "Cloud aggiornato · alcuni indirizzi da completare"
                            } else "Cloud aggiornato",
                        )
                        if (applied) {
                            updates.value += 1
                            onApplied()
                        }
                        // Another round follows while local changes are still pending after this
                        // one.
                        again = NomadAccount.pending(ctx)
                    }
                } catch (awaiting: NomadAccount.AwaitingCloudApply) {
                    // Raised when cloud data is waiting to be applied. Only when external is true
                    // is the user told to finish or close the open form; otherwise the status
                    // reads as up to date.
                    status.value = CloudSyncStatus(
                        message = if (awaiting.external) {
                            "Aggiornamenti disponibili: termina o chiudi il modulo aperto"
                        } else {
                            "Cloud aggiornato"
                        },
                        incoming = awaiting.external,
                    )
                } catch (_: NomadAccount.CloudConflict) {
                    // A conflict that left a stored revision needs manual review; any other
                    // conflict is retried through the finally block.
                    if (syncPrefs.contains("conflictRevision")) {
                        status.value = CloudSyncStatus(
                            message = "Modifiche da confrontare: apri Account",
                            review = true,
                        )
                    } else {
                        status.value = CloudSyncStatus(
                            message = "Riallineamento cloud…",
                        )
                        again = true
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the catch-all below does not turn scope cancellation into an
                    // error status.
                    throw e
                } catch (e: Exception) {
                    // A message containing approvazione is shown as awaiting approval. Any other
                    // failure keeps the local copy and schedules nothing itself.
                    val approval =
                        e.message.orEmpty().contains("approvazione")
                    status.value = CloudSyncStatus(
                        message = if (approval) {
                            "Accesso cloud in attesa di approvazione"
                        } else {
                            "Copia locale conservata · riprovo alla connessione"
                        },
                    )
                } finally {
                    // Runs on every exit path, so a queued call or a retry is issued 1.5 s later
                    // even after a failure.
                    running = false
                    if (queued || again) {
                        queued = false
                        request(1_500)
                    }
                }
            }
        }

        // The credentials callback throws if the realtime owner no longer matches the bound scope.
        // Change notifications arriving within 180 ms of each other merge into one sync.
        val realtime = NomadRealtime(
            scope = syncScope,
            credentials = {
                val current = NomadAccount.realtimeCredentials(ctx)
                check(current.owner == scope)
                current
            },
            changed = { request(180) },
            connection = { connected ->
                realtimeConnected.value = connected
            },
        )

        // Only writes to these four keys trigger a sync. While a sync runs, the change is skipped
        // here and is picked up only if pending reports it afterwards.
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (
                    key == "trips" || key == "profile" ||
                    key == "checklist" || key == "custom_equipment"
                ) {
                    main.post {
                        if (!running) {
                            status.value = CloudSyncStatus(
                                message = "Modifiche salvate sul telefono · invio al cloud…",
                            )
                            request()
                        }
                    }
                }
            }
        dataPrefs.registerOnSharedPreferenceChangeListener(listener)
        vehiclePrefs.registerOnSharedPreferenceChangeListener(listener)

        // ON_START resumes realtime and syncs at once. ON_STOP stops realtime and cancels only a
        // debounce that has not yet started syncing.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    foreground = true
                    realtime.start()
                    request(0)
                }

                Lifecycle.Event.ON_STOP -> {
                    foreground = false
                    realtime.stop()
                    // Un lavoro già in corso non viene cancellato.
                    if (!running) debounce?.cancel()
                }

                else -> Unit
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver)

        val connectivity = ctx.getSystemService(ConnectivityManager::class.java)
        val networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Realtime restarts only in the foreground; request itself ignores calls made
                    // in the background.
                    main.post {
                        if (foreground) realtime.start()
                        request(0)
                    }
                }
            }
        // A registration failure is ignored, leaving the timer, lifecycle and preference triggers.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }

        // The same lambda instance is kept so cleanup clears wakeAction only if no later bind has
        // replaced it.
        val wake = { request(0) }
        wakeAction = wake

        // Controllo periodico ogni 20 secondi, oltre al canale realtime.
        syncScope.launch {
            // Ends when cleanup cancels syncScope; request still filters out background and busy
            // states.
            while (isActive) {
                delay(20_000L)
                request(0)
            }
        }
        if (foreground) realtime.start()
        request(0)

        return {
            if (wakeAction === wake) wakeAction = null
            dataPrefs.unregisterOnSharedPreferenceChangeListener(listener)
            vehiclePrefs.unregisterOnSharedPreferenceChangeListener(listener)
            activity.lifecycle.removeObserver(lifecycleObserver)
            runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
            realtime.stop()
            realtimeConnected.value = false
            // Cancelling the scope ends the periodic loop and any debounce or sync coroutine still
            // running in it.
            syncScope.cancel()
        }
    }
}
