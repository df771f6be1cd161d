/*
 * Stand-in for the app's cloud service (cloud.driftway.example, see NomadAccount and NomadRealtime):
 * a Supabase-like auth API, the REST API over the tables saved_spaces and member_profiles, and the
 * Phoenix realtime socket. Sign-in is a plain stand-in: accounts are held in memory, any Google
 * sign-in comes back as one fixed test account, new members are approved. Storage is real: one
 * saved_spaces row per user with a revision (a PATCH filtered on a stale revision changes nothing
 * and answers []), the member flags, and a postgres_changes event to the owner's joined sockets on
 * every write of their rows.
 */
package it.oblania.stubs

import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object CloudStub : StubService {
    override val host = "cloud.driftway.example"

    private class User(val id: String, val email: String, val username: String, val password: String, val name: String)
    private class Session(val user: User, val access: String, var refresh: String?)

    private val users = mutableListOf<User>()
    private val sessions = mutableListOf<Session>()
    private val spaces = mutableMapOf<String, JSONObject>()
    private val members = mutableMapOf<String, JSONObject>()
    /** Joined realtime sockets and the owner each listens for. */
    private val sockets = mutableMapOf<WebSocket, String>()

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun failure(code: Int, text: String) = json(code, JSONObject().put("error", text).put("msg", text))

    private fun addUser(email: String, username: String, password: String, name: String) =
        User(UUID.randomUUID().toString(), email, username, password, name).also {
            users += it
            members[it.id] = JSONObject().put("id", it.id).put("access_status", "approved").put("email_notifications", false)
        }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("email", user.email)
        .put("user_metadata", JSONObject().put("name", user.name).put("username", user.username))

    private fun session(user: User): JSONObject {
        val session = Session(user, UUID.randomUUID().toString(), UUID.randomUUID().toString()).also { sessions += it }
        // The access token is a random UUID that stays valid until logout whatever expires_in
        // says, unlike the service's JWT access tokens, which expire.
        return JSONObject().put("access_token", session.access).put("token_type", "bearer").put("expires_in", 3600)
            .put("refresh_token", session.refresh).put("user", userJson(user))
    }

    @Synchronized
    override fun answer(request: RecordedRequest, path: String): MockResponse {
        val url = "http://stub$path".toHttpUrl()
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        val session = sessions.firstOrNull { it.access == token }
        return when (request.method + " " + url.encodedPath) {
            "POST /auth/v1/signup" -> {
                val data = body.optJSONObject("data") ?: JSONObject()
                val email = body.optString("email")
                val username = data.optString("username")
                if (email.isBlank() || body.optString("password").length < 6) failure(422, "Email and a password of 6 characters are required")
                else if (users.any { it.email.equals(email, true) || username.isNotBlank() && it.username == username }) failure(422, "User already registered")
                else json(200, userJson(addUser(email, username, body.getString("password"), data.optString("name"))))
            }
            "POST /auth/v1/token" -> when (url.queryParameter("grant_type")) {
                "password" -> users.firstOrNull {
                    (it.email.equals(body.optString("email"), true) || it.username == body.optString("username", "\u0000")) &&
                        it.password == body.optString("password")
                }?.let { json(200, session(it)) } ?: failure(400, "Invalid login credentials")
                "refresh_token" -> sessions.firstOrNull { it.refresh == body.optString("refresh_token") }
                    ?.let { old -> old.refresh = null; json(200, session(old.user)) } ?: failure(400, "Invalid Refresh Token")
                else -> failure(400, "unsupported_grant_type")
            }
            // The stand-in sends no mail: any address gets the same answer.
            "POST /auth/v1/recover" -> json(200, JSONObject())
            "GET /auth/v1/authorize" -> {
                val redirect = url.queryParameter("redirect_to")
                if (url.queryParameter("provider") != "google" || redirect == null) failure(400, "Unsupported provider")
                else {
                    val user = users.firstOrNull { it.email == GOOGLE_EMAIL } ?: addUser(GOOGLE_EMAIL, "", "", "Viaggiatore Google")
                    val tokens = session(user)
                    MockResponse().setResponseCode(302).setHeader("Location", "$redirect#access_token=${tokens.getString("access_token")}" +
                        "&refresh_token=${tokens.getString("refresh_token")}&expires_in=3600&token_type=bearer")
                }
            }
            "GET /auth/v1/user" -> session?.let { json(200, userJson(it.user)) } ?: failure(401, "Invalid token")
            "POST /auth/v1/logout" -> session?.let { sessions -= it; MockResponse().setResponseCode(204) } ?: failure(401, "Invalid token")
            "GET /realtime/v1/websocket" -> MockResponse().withWebSocketUpgrade(realtime)
            else -> if (url.encodedPath.startsWith("/rest/v1/")) rest(request.method.orEmpty(), url.pathSegments.last(), url, body, session?.user)
                else failure(404, "Not found")
        }
    }

    /** The REST tables; rows are seen and written only by their owner, as the service's policies do. */
    private fun rest(method: String, table: String, url: okhttp3.HttpUrl, body: JSONObject, user: User?): MockResponse {
        user ?: return failure(401, "JWT expired or missing")
        // Only eq. filters are read. Other PostgREST operators and the select and order parameters
        // are ignored here, unlike on the real service.
        fun filter(name: String) = url.queryParameter(name)?.removePrefix("eq.")
        val rows = when (table) { "saved_spaces" -> spaces; "member_profiles" -> members; else -> return failure(404, "No table $table") }
        val key = if (table == "saved_spaces") "user_id" else "id"
        val owner = filter(key) ?: body.optString(key)
        if (owner != user.id) return json(if (method == "GET" || method == "PATCH") 200 else 403, JSONArray())
        val row = rows[owner]
        // Only GET, POST and PATCH are handled; a DELETE gets 405 here, whereas PostgREST serves
        // it.
        return when (method) {
            "GET" -> json(200, JSONArray().apply { row?.let(::put) })
            "POST" -> if (row != null) failure(409, "duplicate key value violates unique constraint")
                else JSONObject().put("user_id", owner).put("data", body.optJSONObject("data") ?: JSONObject()).put("revision", body.optLong("revision", 1))
                    .also { rows[owner] = it; changed(owner, table, "INSERT", it) }.let { json(201, JSONArray().put(it)) }
            "PATCH" -> {
                if (row == null || filter("revision")?.let { it != row.optLong("revision").toString() } == true) return json(200, JSONArray())
                // Members may change only their own email preference; the access status is the staff's.
                val columns = if (table == "saved_spaces") listOf("data", "revision") else listOf("email_notifications")
                columns.filter(body::has).forEach { row.put(it, body.get(it)) }
                changed(owner, table, "UPDATE", row)
                json(200, JSONArray().put(row))
            }
            else -> failure(405, "Method not allowed")
        }
    }

    /** Pushes the change of a row to every socket of its owner that joined the channel. */
    private fun changed(owner: String, table: String, type: String, row: JSONObject) {
        val data = JSONObject().put("schema", "public").put("table", table).put("type", type).put("eventType", type)
            .put("commit_timestamp", java.time.Instant.now().toString()).put("record", row).put("new", row)
        sockets.filterValues { it == owner }.keys.forEach {
            it.send(message("realtime:nomad-$owner", "postgres_changes", JSONObject().put("data", data), null))
        }
    }

    private fun message(topic: String, event: String, payload: JSONObject, ref: String?) = JSONObject().put("topic", topic)
        .put("event", event).put("payload", payload).put("ref", ref ?: JSONObject.NULL).toString()

    private val realtime = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(this@CloudStub) {
            val message = JSONObject(text)
            val topic = message.optString("topic")
            val ref = message.optString("ref")
            val payload = message.optJSONObject("payload") ?: JSONObject()
            when (message.optString("event")) {
                "heartbeat" -> webSocket.send(message(topic, "phx_reply", JSONObject().put("status", "ok").put("response", JSONObject()), ref))
                "phx_join" -> {
                    val user = sessions.firstOrNull { it.access == payload.optString("access_token") }?.user
                    if (user == null || topic != "realtime:nomad-${user.id}") {
                        webSocket.send(message(topic, "phx_reply", JSONObject().put("status", "error").put("response", JSONObject().put("reason", "Unauthorized")), ref))
                    } else {
                        sockets[webSocket] = user.id
                        val changes = payload.optJSONObject("config")?.optJSONArray("postgres_changes") ?: JSONArray()
                        webSocket.send(message(topic, "phx_reply", JSONObject().put("status", "ok")
                            .put("response", JSONObject().put("postgres_changes", changes)), ref))
                    }
                }
                "access_token" -> if (sessions.none { it.access == payload.optString("access_token") }) {
                    sockets -= webSocket
                    webSocket.send(message(topic, "phx_close", JSONObject(), ref))
                }
            }
        } }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@CloudStub) { sockets -= webSocket }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(this@CloudStub) { sockets -= webSocket } }
    }

    /** The one account every Google sign-in of the stand-in comes back as. */
    const val GOOGLE_EMAIL = "viaggiatore@gmail.example"
}
