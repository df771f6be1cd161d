/*
 * Builds and reads JSON frames for a realtime channel tied to one owner. message serialises topic,
 * event, payload, ref and join_ref, and sends a JSON null when joinRef is null; join builds its
 * subscribe frame through it. event reduces an incoming frame on a given topic to joined, change,
 * closed or ignore. It treats only replies with ref "1", the ref join sends, as the answer to the
 * join.
 */
package it.oblania.app

import org.json.JSONArray
import org.json.JSONObject

internal object NomadRealtimeProtocol {
    fun message(
        topic: String,
        event: String,
        payload: JSONObject,
        reference: String,
        joinRef: String? = "1"
    ): String = JSONObject()
        .put("topic", topic)
        .put("event", event)
        .put("payload", payload)
        .put("ref", reference)
        .put("join_ref", joinRef ?: JSONObject.NULL)
        .toString()

    fun join(credentials: RealtimeCredentials): String {
        // The owner must be exactly 36 hex digits or hyphens, because it is spliced into the topic
        // and both filters; anything else throws IllegalArgumentException.
        require(Regex("[0-9a-fA-F-]{36}").matches(credentials.owner))
        // Subscribes to every change on the owner's saved_spaces rows and to updates of the
        // owner's member_profiles row.
        val changes = JSONArray()
            .put(JSONObject()
                .put("event", "*")
                .put("schema", "public")
                .put("table", "saved_spaces")
                .put("filter", "user_id=eq.${credentials.owner}"))
            .put(JSONObject()
                .put("event", "UPDATE")
                .put("schema", "public")
                .put("table", "member_profiles")
                .put("filter", "id=eq.${credentials.owner}"))
        return message(
            "realtime:nomad-${credentials.owner}",
            "phx_join",
            JSONObject()
                .put("config", JSONObject()
                    .put("private", false)
                    .put("broadcast", JSONObject().put("ack", false).put("self", false))
                    .put("presence", JSONObject().put("enabled", false))
                    .put("postgres_changes", changes))
                .put("access_token", credentials.token),
            "1"
        )
    }

    fun event(text: String, topic: String): String {
        // Text that is not valid JSON yields ignore instead of throwing.
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return "ignore"
        if (message.optString("topic") != topic) return "ignore"
        return when (message.optString("event")) {
            "phx_reply" -> when {
                message.optString("ref") != "1" -> "ignore"
                message.optJSONObject("payload")?.optString("status") == "ok" -> "joined"
                else -> "closed"
            }
            "system" -> when (message.optJSONObject("payload")?.optString("status")) {
                "error" -> "closed"
                else -> "ignore"
            }
            "postgres_changes" -> "change"
            "phx_close", "phx_error" -> "closed"
            else -> "ignore"
        }
    }
}
