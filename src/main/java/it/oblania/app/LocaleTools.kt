/*
 * Translates Italian source phrases and formats travel durations, using the locale and resources
 * that NomadLanguage resolves from the shared nomadApplication.
 */
package it.oblania.app

import android.app.Application

import java.util.Locale

/**
 * Stays null until something assigns it. While it is null, tr returns the untranslated Italian
 * text and uiLocale falls back to English.
 */
internal var nomadApplication: Application? = null

fun uiLocale(): Locale {
    val context = nomadApplication
    return if (context != null) NomadLanguage.locale(context) else Locale.ENGLISH
}

/**
 * Looks the phrase up in localizedStrings, then wishlistStrings, then extraStrings. If there is no
 * match or no resources, it returns the phrase itself, formatted with uiLocale when arguments are
 * given.
 */
fun tr(message: String, vararg args: Any): String {
    val resources = nomadApplication?.let { NomadLanguage.resources(it) }
    val id = localizedStrings[message]
        ?: wishlistStrings[message]
        ?: extraStrings[message]

    return if (id != null && resources != null) {
        if (args.isEmpty()) resources.getString(id)
        else resources.getString(id, *args)
    } else if (args.isEmpty()) {
        message
    } else {
        String.format(uiLocale(), message, *args)
    }
}

/** The value with the given decimals in the interface's locale, e.g. 12.345 with 1 gives "12,3" in Italian. */
fun formatDecimal(value: Double, decimals: Int): String = String.format(uiLocale(), "%.${decimals}f", value)

/** Reads a typed number with either a comma or a point as decimal separator; null when it is none. */
fun String.decimalOrNull(): Double? = trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

// Negative or non-finite seconds yield a zero duration.
fun travelTime(seconds: Double): TravelTime {
    val totalMinutes = if (seconds.isFinite()) {
        (seconds.coerceAtLeast(0.0) / 60.0).toLong()
    } else {
        0L
    }
    return TravelTime(totalMinutes / 60L, totalMinutes % 60L)
}

fun travelDuration(seconds: Double): String {
    val time = travelTime(seconds)
    return if (time.hours == 0L) {
        tr("%1\$s min", time.minutes)
    } else {
        tr("%1\$s h %2\$s min", time.hours, time.minutes)
    }
}

fun homePlaceholder(value: String): String = if (value == "Casa") tr("Casa") else value

/**
 * Only these stored default names are translated, and the capitalised "Nuovo Viaggio" is looked up
 * as "Nuovo viaggio". Any other name passes through unchanged.
 */
fun displayTripName(name: String): String = when (name) {
    "Il mio primo viaggio" -> tr(name)
    "Nuovo Viaggio" -> tr("Nuovo viaggio")
    else -> name
}
