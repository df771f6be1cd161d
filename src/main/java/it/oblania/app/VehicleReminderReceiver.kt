/*
 * Posts the camper reminder notifications once a day and re-arms itself. onReceive first schedules
 * the next alarm, then stops if notifications are blocked or no vehicle is stored. It then posts
 * each reminder whose key is not yet flagged in the vehicle preferences. The same preferences hold
 * the profile that VehicleStore writes.
 */
package it.oblania.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.time.ZoneId

class VehicleReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Re-arms first so the daily chain goes on even when a check below returns early.
    schedule(context)
    // From API 33 posting needs the runtime notification permission.
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
    val manager = context.getSystemService(NotificationManager::class.java)
    if (!manager.areNotificationsEnabled()) return
    val vehicle = VehicleStore.load(context)
    if (!vehicle.exists) return
    manager.createNotificationChannel(NotificationChannel("camper", "Promemoria camper", NotificationManager.IMPORTANCE_DEFAULT))
    // Request code 713 keeps this tap intent apart from the alarm intent, which uses 712.
    val open = PendingIntent.getActivity(
      context,
      713,
      Intent(context, MainActivity::class.java).putExtra("openVehicle", true),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val state = VehicleStore.prefs(context)
    vehicleReminders(vehicle, AppStorage.loadTrips(context).trips, today()).forEach { reminder ->
      if (state.getBoolean(reminder.key, false)) return@forEach
      val notification = Notification.Builder(context, "camper")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(tr(reminder.title))
        .setContentText(reminder.body)
        .setStyle(Notification.BigTextStyle().bigText(reminder.body))
        .setContentIntent(open)
        .setAutoCancel(true)
        .build()
      // Equal keys give equal IDs, so a repost would replace rather than stack.
      manager.notify(reminder.key.hashCode(), notification)
      state.edit().putBoolean(reminder.key, true).apply()
    }
  }

  companion object {
    fun schedule(context: Context) {
      // Fires the following day at 09:00 Rome time, whatever hour this runs.
      val next = today().plusDays(1).atTime(9, 0).atZone(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli()
      val pending = PendingIntent.getBroadcast(
        context,
        712,
        Intent(context, VehicleReminderReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      // An equal PendingIntent replaces the earlier alarm, so repeated calls leave one pending.
      // The alarm may still fire in Doze.
      context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending)
    }
  }
}
