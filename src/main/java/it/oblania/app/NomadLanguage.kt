/*
 * Picks the app's display language and builds locale-adjusted contexts and resources from it. The
 * user's choice comes from the platform's per-app locales on API 33 and later, or from a private
 * preferences file before that; values outside nomadLanguages count as no choice, and then the
 * language is resolved from the system locale list. The resolved Locale and Resources are cached
 * with double-checked locking, and invalidate clears both. Changing the language stores the
 * choice, clears the caches and, before API 33, recreates the hosting activity.
 */
package it.oblania.app

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object NomadLanguage {
    /**
     * Volatile so the unlocked first read sees values published inside the lock.
     */
    @Volatile private var cachedLocale: Locale? = null
    @Volatile private var cachedResources: Resources? = null

    @Synchronized fun invalidate() {
        cachedLocale = null
        cachedResources = null
    }

    private fun preferences(context: Context) = context.getSharedPreferences("nomad_language", Context.MODE_PRIVATE)
    fun manual(context: Context): String {
        val raw = if (Build.VERSION.SDK_INT >= 33) context.getSystemService(LocaleManager::class.java).applicationLocales.takeUnless(LocaleList::isEmpty)?.get(0)?.language.orEmpty()
        else preferences(context).getString("language", "").orEmpty()
        // An unknown or empty value becomes "", which means follow the system.
        return raw.takeIf { it in nomadLanguages }.orEmpty()
    }

    fun locale(context: Context): Locale {
        cachedLocale?.let { return it }
        return synchronized(this) {
            // Checked again under the lock because another thread may have filled the cache
            // meanwhile.
            cachedLocale?.let { return it }
            val stored = manual(context)
            val system = Resources.getSystem().configuration.locales
            val preferred = stored.ifBlank {
                // Passes every system locale tag in order, plus the country of the first one.
                resolveNomadLanguage((0 until system.size()).map { system[it].toLanguageTag() }, system[0].country)
            }
            // Plain Portuguese maps to the European variant.
            Locale.forLanguageTag(if (preferred == "pt") "pt-PT" else preferred).also {
                cachedLocale = it
            }
        }
    }

    /**
     * The cached resources keep the configuration from their first call until invalidate runs.
     */
    fun resources(base: Context): Resources {
        cachedResources?.let { return it }
        return synchronized(this) {
            cachedResources?.let { return it }
            val configuration = Configuration(base.resources.configuration)
            configuration.setLocale(locale(base))
            base.createConfigurationContext(configuration).resources.also {
                cachedResources = it
            }
        }
    }

    fun context(base: Context): Context {
        // The cache is cleared on every attach, so a recreated activity picks up a newly stored
        // language.
        invalidate()
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale(base))
        return base.createConfigurationContext(configuration)
    }

    fun set(context: Context, language: String) {
        // A blank language clears the choice and goes back to the system language.
        require(language.isBlank() || language in nomadLanguages)
        if (Build.VERSION.SDK_INT >= 33) {
            context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(language)
            invalidate()
            return
        }
        // commit writes synchronously, so the recreated activity reads the new value; check throws
        // if the write fails.
        check(preferences(context).edit().putString("language", language).commit())
        invalidate()
        // Before API 33 the hosting activity must be recreated to apply the new language.
        var activity = context
        // Walks down the wrapper chain to the activity; if there is none, nothing is recreated.
        while (activity is ContextWrapper && activity !is Activity) activity = activity.baseContext
        (activity as? Activity)?.recreate()
    }
}
