/*
 * Saves the running Application in the global nomadApplication when the process starts.
 */
package it.oblania.app

import android.app.Application

class NomadApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        nomadApplication = this
    }
}
