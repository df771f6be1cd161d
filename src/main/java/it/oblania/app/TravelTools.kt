/*
 * Parses, formats and edits trip dates, and builds links for camper searches. Dates move as ISO
 * yyyy-MM-dd strings: date() turns them into LocalDate or null, CalendarField shows and edits
 * them, and displayTitle combines them into a title. camperMapsUrl geocodes an area on the IO
 * dispatcher, settles on a country code and asks camperSearchTerm for a local-language query
 * before building a maps search URL. The remaining helpers open an external app with browser
 * fallbacks and pull the first accepted web link out of free text.
 */
package it.oblania.app

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Date / display ───────────────────────────────────────────────────
fun date(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()

/**
 * Day and month are zero-padded, so the fifth day of the third month renders as 05/03 followed by
 * the four-digit year.
 */
fun LocalDate.display(): String = format(DateTimeFormatter.ofPattern("dd/MM/uuuu"))

/**
 * The count includes both ends: equal dates give 0 + 1 = 1, and a start on day 1 with an end on
 * day 3 gives 2 + 1 = 3.
 */
fun tripDays(from: LocalDate, to: LocalDate): Long = ChronoUnit.DAYS.between(from, to) + 1

/**
 * If either stored date fails to parse, only the bare name is returned.
 */
fun Trip.displayTitle(): String {
    val start = date(startDate) ?: return name
    val end = date(endDate) ?: return name
    return "$name – dal ${start.display()} al ${end.display()} · ${tripDays(start, end)} gg"
}

/**
 * The zone is fixed, so "today" follows the Rome calendar whatever zone the device is set to.
 */
fun today(): LocalDate = LocalDate.now(ZoneId.of("Europe/Rome"))

// ── Pickers and links ───────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarField(label: String, value: String, onChange: (String) -> Unit) {
    // The flag is remembered across recompositions, and the dialog is composed only while it is
    // true.
    var visible by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { visible = true }) { Text("${tr(label)} ${date(value)?.display().orEmpty()}") }
    if (visible) {
        // The picker works in epoch milliseconds at UTC midnight. The stored date is converted at
        // UTC start of day, and confirmation converts back through UTC, so the chosen day
        // round-trips without shifting by the device offset.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = date(value)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
            initialDisplayMode = DisplayMode.Picker
        )
        // Confirm stays disabled until a day is selected, then emits the ISO string and closes.
        // Dismissing closes without calling onChange.
        DatePickerDialog(
            onDismissRequest = { visible = false },
            confirmButton = {
                TextButton(enabled = state.selectedDateMillis != null, onClick = {
                    state.selectedDateMillis?.let { onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                    visible = false
                }, content = `ComposableSingletons$TravelToolsLabels`.confirmDateLabel)
            },
            dismissButton = { TextButton(onClick = { visible = false }, content = `ComposableSingletons$TravelToolsLabels`.cancelDateLabel) }
        ) { DatePicker(state = state, title = null, headline = null) }
    }
}

// ── Camper search ───────────────────────────────────────────────────
// Search terms per country, listed in CamperSearch order.
fun camperSearchTerm(type: CamperSearch, country: String): String {
    // The entry labels, in enum order, serve as the Italian search terms.
    val italianLabels = CamperSearch.entries.map { it.label }
    // Every list holds its terms at the same positions as the CamperSearch entries, because the
    // result is picked by ordinal.
    val labelsByCountry = mapOf(
        "" to italianLabels,
        "IT" to italianLabels,
        "SM" to italianLabels,
        "VA" to italianLabels,
        "FR" to listOf("Camping", "Aire de camping-car", "Parking camping-car"),
        "ES" to listOf("Camping", "Área de autocaravanas", "Aparcamiento para autocaravanas"),
        "DE" to listOf("Campingplatz", "Wohnmobilstellplatz", "Wohnmobilparkplatz"),
        "AT" to listOf("Campingplatz", "Wohnmobilstellplatz", "Wohnmobilparkplatz"),
        "CH" to listOf("Campingplatz", "Wohnmobilstellplatz", "Wohnmobilparkplatz"),
        "GR" to listOf("Κάμπινγκ", "Χώρος στάσης αυτοκινουμένων", "Πάρκινγκ αυτοκινουμένων"),
        "HR" to listOf("Kamp", "Odmorište za kampere", "Parkiralište za kampere"),
        "MC" to listOf("Camping", "Aire de camping-car", "Parking camping-car"),
        "BE" to listOf("Camping", "Camperplaats", "Camperparkeerplaats"),
        "NL" to listOf("Camping", "Camperplaats", "Camperparkeerplaats"),
        "DK" to listOf("Campingplads", "Autocamperplads", "Parkering for autocampere"),
        "NO" to listOf("Campingplass", "Bobilplass", "Bobilparkering"),
        "SE" to listOf("Campingplats", "Ställplats för husbil", "Husbilsparkering"),
        "FI" to listOf("Leirintäalue", "Matkailuautojen matkaparkki", "Matkailuautojen pysäköinti"),
        "PT" to listOf("Parque de campismo", "Área de serviço para autocaravanas", "Estacionamento para autocaravanas"),
        "CZ" to listOf("Kemp", "Stání pro obytná auta", "Parkoviště pro obytná auta"),
        "SK" to listOf("Kemping", "Stellplatz pre obytné autá", "Parkovisko pre obytné autá"),
        "SI" to listOf("Kamp", "Postajališče za avtodome", "Parkirišče za avtodome"),
        "HU" to listOf("Kemping", "Lakóautó megállóhely", "Lakóautó parkoló"),
        "RO" to listOf("Camping", "Zonă de staționare pentru rulote", "Parcare autorulote"),
        "PL" to listOf("Kemping", "Miejsce postojowe dla kamperów", "Parking dla kamperów")
    )
    // The code is uppercased with Locale.ROOT, so "fr" matches "FR". Any code missing from the map
    // falls back to English terms.
    val labels = labelsByCountry[country.uppercase(Locale.ROOT)] ?: listOf(
        "Camping",
        "Motorhome stopover",
        "Motorhome parking"
    )
    // For example, the entry with ordinal 1 and country "FR" returns "Aire de camping-car".
    return labels[type.ordinal]
}

/**
 * The work runs on the IO dispatcher because the Geocoder lookup blocks.
 */
suspend fun camperMapsUrl(context: Context, type: CamperSearch, area: String): String = withContext(Dispatchers.IO) {
    // Geocoding is skipped for a blank area or when no Geocoder is present. Any exception during
    // the lookup yields null.
    val place = if (area.isBlank() || !Geocoder.isPresent()) null else runCatching {
        Geocoder(context, Locale.getDefault()).getFromLocationName(area, 1)?.firstOrNull()
    }.getOrNull()
    // Without a geocoded country code, the device locale's country is used.
    var country = place?.countryCode.orEmpty().ifBlank { Locale.getDefault().country }
    val state = place?.adminArea.orEmpty()
    // Swiss admin areas containing "Ticino" get Italian terms. Swiss or Belgian areas containing
    // "Vaud", "Genève" or "Wallon" get French terms. The final query is the term plus the area,
    // URI-encoded.
    if (country == "CH" && state.contains("Ticino", ignoreCase = true)) country = "IT"
    else if (country in setOf("CH", "BE") && listOf("Vaud", "Genève", "Wallon").any { state.contains(it, ignoreCase = true) }) country = "FR"
    "https://www.google.com/maps/search/?api=1&query=${Uri.encode(camperSearchTerm(type, country) + if (area.isBlank()) "" else " $area")}"
}

/**
 * Three attempts are made in order: view the link inside the named package, launch that package's
 * main activity, then view the link with any handler. The result is true as soon as one attempt
 * succeeds.
 */
fun openPark4night(context: Context, link: String = "https://park4night.com/it/search"): Boolean =
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage("fr.tramb.park4night")
        )
    }.recoverCatching {
        val launch = context.packageManager.getLaunchIntentForPackage("fr.tramb.park4night")
        // Raising an error when no launch intent exists moves control on to the generic link
        // fallback.
        if (launch == null) error("Park4Night non installata") else context.startActivity(launch)
    }.recoverCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }.isSuccess

/**
 * Candidates are matched case-insensitively, and trailing punctuation is trimmed, so a URL
 * followed by ")." loses both characters. The first candidate for which webLink returns non-null
 * is returned, or an empty string if none qualifies.
 */
fun firstWebLink(text: String): String =
    Regex("""https?://[^\s<>]+""", RegexOption.IGNORE_CASE)
        .findAll(text)
        .map { it.value.trimEnd('.', ',', ';', ')', ']', '"') }
        .firstOrNull { webLink(it) != null }
        .orEmpty()
