/*
 * Keeps the vehicle profile as one JSON string under "profile" in account-scoped preferences. It
 * holds a data map, a gallery list and a wish list, and VehicleReminderReceiver stores its
 * reminder flags there too.
 */
package it.oblania.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object VehicleStore {
  fun prefs(context: Context): SharedPreferences = NomadAccount.dataPrefs(context, "vehicle")
  /**
   * Any parse error, including a wish lacking name, link or photo, gives an empty Vehicle().
   */
  fun load(context: Context): Vehicle = runCatching {
    val source = JSONObject(prefs(context).getString("profile", "{}").orEmpty())
    val data = source.optJSONObject("data") ?: JSONObject()
    val gallery = source.optJSONArray("gallery") ?: JSONArray()
    val wishes = source.optJSONArray("wishes") ?: JSONArray()
    Vehicle(
      data = data.keys().asSequence().associateWith { data.getString(it) },
      gallery = List(gallery.length()) { gallery.getString(it) },
      wishes = List(wishes.length()) {
        val value = wishes.getJSONObject(it)
        val name = value.getString("name")
        val link = value.getString("link")
        val photo = value.getString("photo")
        val storedId = value.optString("id")
        Wish(
          name,
          link,
          photo,
          value.optString("description"),
          storedId.ifBlank {
            UUID.nameUUIDFromBytes("$it|${value.optString("name")}|${value.optString("link")}|${value.optString("photo")}".toByteArray()).toString()
          }
        )
      }
    )
  }.getOrDefault(Vehicle())

  /**
   * commit writes at once and returns whether it succeeded. Wishes with blank IDs get one derived
   * from name, link and photo.
   */
  fun save(context: Context, vehicle: Vehicle): Boolean = prefs(context).edit().putString("profile", JSONObject()
    .put("data", JSONObject(vehicle.data))
    .put("gallery", JSONArray(vehicle.gallery))
    .put("wishes", JSONArray(vehicle.wishes.map { wish ->
      JSONObject()
        .put("name", wish.name)
        .put("link", wish.link)
        .put("photo", wish.photo)
        .put("description", wish.description)
        .put("id", wish.id.ifBlank { UUID.nameUUIDFromBytes("${wish.name}|${wish.link}|${wish.photo}".toByteArray()).toString() })
    }))
    .toString()).commit()
}
