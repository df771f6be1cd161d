/*
 * The signed-in account and its cloud copy. The local part keeps the session, the scope (the
 * account's user id, blank when signed out) and the per-account data files; the server part talks
 * to the cloud service's auth API, its REST tables saved_spaces and member_profiles, and hands the
 * realtime channel its credentials. Every network member blocks: callers run it off the main thread.
 */
package it.oblania.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * State lives in SharedPreferences: the session in nomad_account, and sync data in per-account
 * files. Only message and syncWarning are held in memory.
 */
object NomadAccount {
    /**
     * Thrown by sync when the merge finds the same data changed on both sides, or when the server
     * row moved on; the caller must then pick "cloud" or "local".
     */
    class CloudConflict(message: String) : IllegalStateException(message)
    /**
     * Thrown when the merge would change the phone's data but canApply refuses. external is true
     * when the server row differs from the last synced copy.
     */
    class AwaitingCloudApply(val external: Boolean) : IllegalStateException("Aggiornamenti cloud disponibili")

    private const val SERVER = "https://cloud.driftway.example"
    private const val CALLBACK = "it.oblania.app://auth-callback"
    private val json = "application/json".toMediaType()
    /**
     * Requests give up after 8 seconds without a connection or 15 seconds without data.
     */
    private val client = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    /** The text the account screen starts with after a rebuild. */
    @Volatile var message = ""
    /** Set by sync when some places of the cloud copy have no coordinates yet. */
    @Volatile var syncWarning = ""

    /**
     * Not scoped by account, so it holds the only session and clearing it signs out.
     */
    private fun account(context: Context) = context.getSharedPreferences("nomad_account", Context.MODE_PRIVATE)
    private fun server() = serverUrl(SERVER)
    /**
     * A blank configured key stops every request with an error instead of sending an empty key.
     */
    private fun key() = (System.getProperty("nomad.key") ?: "nomad-public-key").ifBlank { error("Configurazione account non valida") }

    /** The signed-in user's id, blank when signed out. */
    fun scope(context: Context): String = account(context).getString("user_id", null).orEmpty()

    fun email(context: Context): String = account(context).getString("email", null).orEmpty()

    /** Each account keeps its own files; the data made without account stays in the plain ones. */
    fun dataPrefs(context: Context, name: String): SharedPreferences {
        // Signed in as user abc, name vehicle gives the file vehicle_abc. When signed out it is
        // vehicle, the plain file that importGuest reads.
        val scope = scope(context)
        return context.getSharedPreferences(if (scope.isBlank()) name else "${name}_$scope", Context.MODE_PRIVATE)
    }

    private fun syncPrefs(context: Context) = dataPrefs(context, "nomad_sync")

    /**
     * The last merged envelope. It is an empty object before the first sync, which sync treats as
     * "nothing synced yet".
     */
    private fun base(context: Context) = syncPrefs(context).getString("base", null)?.let(::JSONObject) ?: JSONObject()

    /** The coordinates ("lon,lat") the last cloud copy holds for a place, while name and link still match. */
    fun sharedPoint(context: Context, tripId: Long, stopId: Long?, name: String, link: String): String? =
        syncPrefs(context).getString("base", null)?.let { CloudCodec.point(JSONObject(it), tripId, stopId, name, link) }

    /**
     * Without a token the public key is also the bearer, for the sign-in calls. Prefer
     * return=representation makes PATCH return the rows it wrote, so a zero-row answer can be
     * detected.
     */
    private fun call(method: String, path: String, body: JSONObject? = null, token: String? = null, failure: String? = null): String {
        val request = Request.Builder().url(server() + path).header("apikey", key())
            .header("Authorization", "Bearer ${token ?: key()}").header("Prefer", "return=representation")
            .method(method, body?.toString()?.toRequestBody(json))
            .build()
        // Network failures turn into an IllegalStateException carrying a message ready to show.
        val response = try { client.newCall(request).execute() } catch (_: IOException) { error("Connessione non disponibile. Riprova.") }
        response.use {
            // The body is read before the status check and response.use closes it either way.
            val text = it.body?.string().orEmpty()
            if (it.isSuccessful) return text
            error(when {
                // The caller's own message replaces the generic one only for 400 and 401, such as
                // a wrong password at login.
                failure != null && it.code in 400..401 -> failure
                it.code == 401 -> "Sessione scaduta o credenziali non valide. Accedi di nuovo."
                // A 403 on the data tables points to account approval; on other paths it is a
                // plain refusal.
                it.code == 403 && path.startsWith("/rest/") -> "Account in attesa di approvazione o non abilitato. Apri Assistenza e richieste per lo stato."
                it.code == 403 -> "Accesso non consentito. Controlla lo stato del tuo account."
                it.code == 429 -> "Troppe richieste. Attendi e riprova."
                it.code >= 500 -> "Account temporaneamente non disponibili"
                else -> tr("Operazione non riuscita (%1\$s). Riprova senza cancellare i dati.", it.code)
            })
        }
    }

    private fun saveSession(context: Context, session: JSONObject) {
        val user = session.optJSONObject("user") ?: JSONObject()
        val editor = account(context).edit()
            .putString("access_token", session.getString("access_token"))
            .putString("refresh_token", session.optString("refresh_token"))
            .putLong("expires_at", System.currentTimeMillis() + session.optLong("expires_in", 3600) * 1000)
        // The id and email are written only when the answer carries a user. Otherwise the stored
        // scope stays as it was.
        if (user.has("id")) editor.putString("user_id", user.getString("id")).putString("email", user.optString("email"))
        // commit writes synchronously, so token and scope read right after see the new values.
        editor.commit()
    }

    /** The access token, renewed when it expires within a minute. */
    private fun token(context: Context): String {
        val prefs = account(context)
        if (scope(context).isBlank()) error("Accedi prima al tuo account")
        // The stored token is reused while it has more than a minute left. With 30 seconds left,
        // it is refreshed first.
        if (prefs.getLong("expires_at", 0) > System.currentTimeMillis() + 60_000) return prefs.getString("access_token", null).orEmpty()
        val refreshed = call("POST", "/auth/v1/token?grant_type=refresh_token",
            JSONObject().put("refresh_token", prefs.getString("refresh_token", "")),
            failure = "Sessione scaduta o credenziali non valide. Accedi di nuovo.")
        saveSession(context, JSONObject(refreshed))
        // Read again because saveSession has just replaced the stored token.
        return prefs.getString("access_token", null).orEmpty()
    }

    fun signup(name: String, username: String, email: String, password: String) {
        // Checked before any request; a password of 11 characters is refused here.
        if (name.isBlank() || username.isBlank() || email.isBlank() || password.length < 12) error("Controlla nome, email e password (almeno 12 caratteri)")
        // No session is saved: the new user signs in afterwards with login.
        call("POST", "/auth/v1/signup", JSONObject().put("email", email.trim()).put("password", password)
            .put("data", JSONObject().put("name", name.trim()).put("username", username)))
    }

    fun login(context: Context, identifier: String, password: String) {
        val login = identifier.trim()
        // An identifier with "@" is sent as email, anything else as username.
        val body = JSONObject().put(if ("@" in login) "email" else "username", login).put("password", password)
        saveSession(context, JSONObject(call("POST", "/auth/v1/token?grant_type=password", body, failure = "Accesso non riuscito. Controlla email e password.")))
    }

    fun recover(email: String) {
        if (email.isBlank()) error("Email obbligatoria")
        call("POST", "/auth/v1/recover", JSONObject().put("email", email.trim()))
    }

    /** Opens the server's Google sign-in; it comes back to handleCallback through the app's scheme. */
    fun google(context: Context) {
        val url = server() + "/auth/v1/authorize?provider=google&redirect_to=" + Uri.encode(CALLBACK)
        // NEW_TASK lets a plain Context, not only an activity, open the browser.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Completes the Google sign-in from the callback uri (tokens in its fragment or query). */
    fun handleCallback(activity: Activity, uri: Uri) {
        // The tokens may come in the fragment or the query, and the fragment wins. Putting them
        // behind the scheme lets getQueryParameter read them: "#access_token=a" becomes
        // "…auth-callback?access_token=a".
        val values = Uri.parse("$CALLBACK?" + (uri.encodedFragment ?: uri.encodedQuery.orEmpty()))
        if (values.getQueryParameter("error") != null) error("Accesso Google non completato")
        val token = values.getQueryParameter("access_token") ?: error("Collegamento non valido")
        // The user record supplies the id that becomes the scope, and fetching it also checks the
        // token.
        val user = JSONObject(call("GET", "/auth/v1/user", token = token, failure = "Accesso scaduto. Ripeti l’accesso Google"))
        saveSession(activity, JSONObject().put("access_token", token).put("refresh_token", values.getQueryParameter("refresh_token").orEmpty())
            .put("expires_in", values.getQueryParameter("expires_in")?.toLongOrNull() ?: 3600).put("user", user))
    }

    fun callback(activity: Activity, uri: Uri) = handleCallback(activity, uri)

    fun logout(context: Context) {
        // The server logout is best effort; its failure is ignored and the local session is
        // cleared anyway.
        runCatching { call("POST", "/auth/v1/logout", JSONObject(), token = account(context).getString("access_token", null)) }
        // An empty account file makes scope blank, so dataPrefs falls back to the plain files.
        account(context).edit().clear().commit()
    }

    fun member(context: Context): JSONObject {
        // The first matching row, or an empty object when there is none.
        val rows = JSONArray(call("GET", "/rest/v1/member_profiles?id=eq.${scope(context)}&select=access_status,email_notifications", token = token(context)))
        return rows.optJSONObject(0) ?: JSONObject()
    }

    fun setEmailReminders(context: Context, enabled: Boolean) {
        val rows = JSONArray(call("PATCH", "/rest/v1/member_profiles?id=eq.${scope(context)}", JSONObject().put("email_notifications", enabled), token(context)))
        // With return=representation, an empty array means no profile row matched, so nothing was
        // changed.
        if (rows.length() == 0) error("Preferenza non salvata. Riprova.")
    }

    /**
     * token may refresh the session first, so this blocks and can throw.
     */
    fun realtimeCredentials(context: Context) = RealtimeCredentials(server(), key(), token(context), scope(context))

    /** The phone's trips and profile as stored, for the codec. */
    private fun localData(context: Context): Pair<JSONArray, JSONObject> {
        val trips = AppStorage.loadTrips(context)
        // The phone's data is not used when loading trips reported a warning and a damaged-copy
        // backup exists.
        if (trips.warning != null && dataPrefs(context, "the_nomad_whale_data").contains("trips_damaged_recovery")) error("Archivio locale non leggibile. La copia è conservata.")
        val encoded = AppStorage.encodeTrips(trips.trips) ?: error("Archivio locale non leggibile. La copia è conservata.")
        // A missing profile counts as an empty object.
        return JSONArray(encoded) to JSONObject(VehicleStore.prefs(context).getString("profile", null) ?: "{}")
    }

    private fun localEnvelope(context: Context, base: JSONObject): JSONObject =
        localData(context).let { (trips, vehicle) -> CloudCodec.toWeb(trips, vehicle, base) }

    /** Whether the phone holds changes the cloud has not received yet. */
    fun pending(context: Context): Boolean =
        runCatching { localEnvelope(context, base(context)).toString() != syncPrefs(context).getString("sent", null) }.getOrDefault(true)

    private fun apply(context: Context, envelope: JSONObject) {
        val (trips, vehicle) = CloudCodec.fromWeb(envelope)
        val parsed = AppStorage.parseTrips(trips.toString()) ?: error("Dati cloud non leggibili. Copia locale conservata.")
        // The photos and the toll route stay on the phone: the cloud copy has none.
        val phone = AppStorage.loadTrips(context).trips.associateBy { it.id }
        // Trips matched by id keep the phone's photos and toll route. Trips new from the cloud are
        // used as parsed.
        val kept = parsed.map { trip -> phone[trip.id]?.let { trip.copy(photos = it.photos, costs = trip.costs.copy(tollRoute = it.costs.tollRoute)) } ?: trip }
        val current = VehicleStore.load(context)
        val wishes = vehicle.getJSONArray("wishes")
        val profile = Vehicle(
            data = vehicle.getJSONObject("data").let { data -> data.keys().asSequence().associateWith { data.getString(it) } },
            gallery = current.gallery,
            wishes = List(wishes.length()) { index ->
                val wish = wishes.getJSONObject(index)
                val id = wish.optString("id")
                // Wish photos are kept by matching id; an unknown id gets an empty photo.
                Wish(wish.optString("name"), wish.optString("link"), current.wishes.firstOrNull { it.id == id }?.photo.orEmpty(), wish.optString("description"), id)
            },
        )
        // If saving the trips fails, the profile is not saved.
        if (!AppStorage.saveTrips(context, kept) || !VehicleStore.save(context, profile)) error("Salvataggio sul telefono non riuscito")
    }

    /**
     * Three-way merge of the last synced copy, the phone's data and the server's row; the result is
     * written back at the revision it was read at and, when canApply allows, applied to the phone.
     * choice "cloud" or "local" settles a conflict by keeping that copy. Returns whether the phone's
     * data changed.
     */
    fun sync(context: Context, choice: String = "", canApply: () -> Boolean = { true }): Boolean {
        val token = token(context)
        val prefs = syncPrefs(context)
        val row = JSONArray(call("GET", "/rest/v1/saved_spaces?user_id=eq.${scope(context)}&select=data,revision", token = token)).optJSONObject(0)
        // No row counts as revision 0 and an empty remote copy.
        val revision = row?.optLong("revision") ?: 0L
        val remote = row?.optJSONObject("data") ?: JSONObject()
        val base = base(context)
        val local = localEnvelope(context, base)
        // A choice made against an older row is refused. With the conflict recorded at 7 and the
        // server now at 8, revision 8 is stored and the question repeats; a new choice at 8 goes
        // through.
        if (choice.isNotBlank() && prefs.contains("conflictRevision") && prefs.getLong("conflictRevision", -1) != revision) {
            prefs.edit().putLong("conflictRevision", revision).commit()
            throw CloudConflict("La copia cloud è cambiata di nuovo. Rivedi la scelta prima di continuare.")
        }
        val merged = when {
            // Before the cloud copy replaces the phone's data, the phone's envelope is kept under
            // recovery.
            choice == "cloud" -> { prefs.edit().putString("recovery", local.toString()).commit(); remote }
            choice == "local" -> local
            // No row yet: the phone's data is the whole copy.
            row == null -> local
            else -> try { CloudMerge.merge(base, local, remote) } catch (_: CloudMerge.Conflict) {
                // The revision is stored so that a later choice can be checked against it.
                prefs.edit().putLong("conflictRevision", revision).commit()
                // An empty base means this account never synced here while both sides already hold
                // data.
                throw CloudConflict(if (base.length() == 0) "Questo account contiene già dati nel cloud e sul telefono. Scegli la copia da cui partire; i dati senza account restano separati."
                    else "Lo stesso dato è stato modificato sul telefono e su un altro dispositivo. Le due copie sono conservate: scegli quale usare.")
            }
        }
        // Compared by content: the server may hand the keys back in another order.
        val changed = !CloudMerge.equal(merged, local)
        // Thrown before any write, so nothing reaches the server while the phone cannot take the
        // result.
        if (changed && !canApply()) throw AwaitingCloudApply(!CloudMerge.equal(remote, base))
        if (row == null) {
            // The first row starts at revision 1.
            call("POST", "/rest/v1/saved_spaces", JSONObject().put("user_id", scope(context)).put("data", merged).put("revision", 1), token)
        } else if (!CloudMerge.equal(merged, remote)) {
            // Writes only if the row is still at the revision read: read at 5, it writes 6 only
            // while the server holds 5.
            val written = JSONArray(call("PATCH", "/rest/v1/saved_spaces?user_id=eq.${scope(context)}&revision=eq.$revision",
                JSONObject().put("data", merged).put("revision", revision + 1), token))
            // Zero rows written means another device wrote first.
            if (written.length() == 0) throw CloudConflict("Sono presenti due copie diverse. Scegli quale conservare prima di continuare.")
        }
        // Applied only after the server write succeeded.
        if (changed) apply(context, merged)
        // Every stop of every trip in the merged state, to check for coordinates.
        val places = merged.optJSONObject("state")?.optJSONArray("trips")?.let { trips -> (0 until trips.length()).flatMap { i -> trips.getJSONObject(i).optJSONArray("stops")?.let { s -> (0 until s.length()).map { s.getJSONObject(it) } }.orEmpty() } }.orEmpty()
        syncWarning = if (places.any { !it.has("lat") || !it.has("lon") }) " · alcuni indirizzi da completare" else ""
        // The merge becomes the new base and the settled conflict is forgotten.
        prefs.edit().putString("base", merged.toString()).remove("conflictRevision").commit()
        // Rebuilt from the phone after apply, so pending compares later edits against this copy.
        prefs.edit().putString("sent", localEnvelope(context, merged).toString()).commit()
        return changed
    }

    /** Adds the trips made without account to the account's data; the profile only when the account's is empty. */
    fun importGuest(context: Context) {
        // Needs a first sync, so that the import is merged as a phone change.
        if (!syncPrefs(context).contains("base")) error("Prima sincronizza e carica la copia web. Poi importa i viaggi di questo telefono.")
        val guest = context.getSharedPreferences("the_nomad_whale_data", Context.MODE_PRIVATE)
        val guestTrips = guest.getString("trips", null)?.let(AppStorage::parseTrips).orEmpty()
        if (guestTrips.isEmpty()) error("Non ci sono viaggi senza account da importare")
        val trips = AppStorage.loadTrips(context).trips
        val used = trips.mapTo(mutableSetOf()) { it.id }
        // A guest trip whose id is taken gets a new one. used grows with each trip, so guest trips
        // cannot clash with each other either.
        val added = guestTrips.map { trip -> if (trip.id in used) trip.copy(id = nextUniqueId(used)).also { used += it.id } else trip.also { used += it.id } }
        if (!AppStorage.saveTrips(context, trips + added)) error("Importazione non salvata")
        val guestProfile = context.getSharedPreferences("vehicle", Context.MODE_PRIVATE).getString("profile", null)
        // The guest profile is copied only when the account has none.
        if (!VehicleStore.load(context).exists && guestProfile != null) VehicleStore.prefs(context).edit().putString("profile", guestProfile).commit()
    }
}
