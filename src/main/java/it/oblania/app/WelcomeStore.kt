/*
 * Records, per device rather than per account, whether the welcome flow has been completed.
 */
package it.oblania.app

import android.content.Context

object WelcomeStore {
  private fun prefs(context: Context) = context.getSharedPreferences("nomad_welcome_device", Context.MODE_PRIVATE)

  fun completed(context: Context) = prefs(context).getBoolean("completed_v1", false)

  /**
   * apply writes in the background.
   */
  fun complete(context: Context) {
    prefs(context).edit().putBoolean("completed_v1", true).apply()
  }
}
