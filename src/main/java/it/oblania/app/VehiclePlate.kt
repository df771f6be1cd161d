/*
 * Draws a country-styled vehicle registration plate and offers an editor for choosing its country
 * and number. plateDesign turns a country code into a PlateDesign. VehiclePlate remembers that
 * design per country and uses it to pick colours, the left band with its mark and EU stars, and an
 * optional right band. PlateEditor holds no plate data itself: it shows the country and number it
 * is given, passes each edit up through update, and embeds VehiclePlate as a preview. Its dialog
 * state, meaning whether the picker is open and the search text, lives in rememberSaveable slots
 * local to the editor.
 */
package it.oblania.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.Collator
import java.util.Locale

/**
 * Upper-case country codes that get the EU blue band and star ring; plateDesign checks membership
 * after upper-casing its input.
 */
private val euPlates = setOf(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
    "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
)

/** Plate look for an ISO country code: the band mark and which plate features apply. */
fun plateDesign(country: String): PlateDesign {
    // Upper-casing with Locale.ROOT makes the lookup independent of the device language, so "fr"
    // and "FR" give the same design.
    val code = country.uppercase(Locale.ROOT)
    // Codes without an entry fall back to the code itself: "FR" gives "F" and "IE" gives "IRL",
    // while "CH" stays "CH".
    val mark = mapOf(
        "AT" to "A", "BE" to "B", "DE" to "D", "FR" to "F", "IT" to "I", "ES" to "E",
        "PT" to "P", "HU" to "H", "GR" to "GR", "DK" to "DK", "IE" to "IRL", "FI" to "FIN",
        "SE" to "S", "HR" to "HR", "LU" to "L", "GB" to "UK",
    )[code] ?: code
    // The four flags are positional, so their order must match the PlateDesign constructor; for
    // "FR" they are true, true, false, false.
    return PlateDesign(
        mark,
        code in euPlates,
        code in setOf("IT", "FR"),
        code in setOf("NL", "LU", "GB"),
        code == "BE",
    )
}

/**
 * Vehicle registration plate styled after the chosen country: a coloured
 * band with the country mark (and the EU stars for EU countries), the plate
 * number in a monospace font, and an optional band on the right.
 */
@Composable
fun VehiclePlate(country: String, number: String) {
    // A blank number draws nothing, not even the country band, so the editor's preview appears
    // only once a number is typed.
    if (number.isBlank()) return
    // The design is recomputed only when country changes, not on every recomposition.
    val design = remember(country) { plateDesign(country) }
    val corner = RoundedCornerShape(9.dp)
    val plateFace = Color(if (design.yellow) 0xFFFFD857 else 0xFFF9FAF8)
    val plateText = Color(if (design.redText) 0xFF8C2535 else 0xFF171F24)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 57.dp).clip(corner)
            .background(plateFace).border(1.dp, Color(0xFF87969A), corner),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // EU blue takes priority, then red when country equals "CH" as passed, otherwise dark
        // slate; the right band reuses this colour.
        val band = Color(
            if (design.eu) 0xFF184C9C
            else if (country == "CH") 0xFFC43741 else 0xFF354D58,
        )
        Column(
            Modifier.width(42.dp).heightIn(min = 57.dp)
                .background(band)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (design.eu) {
                // Ring of the twelve stars of the EU flag.
                Canvas(Modifier.size(20.dp)) {
                    val count = 12
                    for (i in 0 until count) {
                        // With count 12 each step is 30 degrees; i = 3 gives angle π/2 and offset
                        // (0, 1), which puts that star below the centre because y grows downward.
                        val angle = Math.PI * 2 * i / count
                        val star = Offset(
                            kotlin.math.cos(angle).toFloat(),
                            kotlin.math.sin(angle).toFloat(),
                        )
                        // Sizes scale with the canvas width, so on the 20 dp canvas each star has
                        // a radius of 1.1 dp on a ring of radius 7 dp.
                        drawCircle(
                            color = Color(0xFFF6CB4B),
                            radius = size.width * 0.055f,
                            center = center + star * (size.width * 0.35f),
                        )
                    }
                }
            }
            Text(
                design.mark,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // weight(1f) gives the number whatever width the bands leave; a long number wraps to two
        // lines and then ends in an ellipsis.
        Text(
            number,
            Modifier.weight(1f).padding(horizontal = 9.dp, vertical = 7.dp),
            color = plateText,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (design.rightBand) {
            Box(
                Modifier.width(19.dp).heightIn(min = 57.dp)
                    .background(band),
            )
        }
    }
}

/**
 * Plate number field with a country button that opens a searchable country
 * list, followed by a preview of the plate once a country is set.
 */
@Composable
fun PlateEditor(country: String, number: String, update: (String, String) -> Unit) {
    var picking by rememberSaveable { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    val lang = uiLocale()
    // Rebuilt only when lang changes: each pair is an ISO code and its name rendered for lang, and
    // Collator sorts by those names using lang's rules rather than raw character order.
    val countries = remember(lang) {
        Locale.getISOCountries().map { code ->
            code to Locale.Builder().setRegion(code).build().getDisplayCountry(lang)
        }.sortedWith { a, b -> Collator.getInstance(lang).compare(a.second, b.second) }
    }
    Text(tr("Targa del veicolo"), style = MaterialTheme.typography.titleMedium)
    // Opening the picker clears the previous search, so the full list shows first.
    OutlinedButton(onClick = { search = ""; picking = true }, modifier = Modifier.fillMaxWidth()) {
        // A blank country, or one not in the ISO list, finds nothing, and the button then shows
        // the placeholder label.
        val current = countries.find { it.first == country }
        Text(current?.let { "${it.second} · ${it.first}" } ?: tr("Paese di immatricolazione"))
    }
    OutlinedTextField(
        number,
        { update(country, it.uppercase(Locale.ROOT).take(20)) },
        Modifier.fillMaxWidth(),
        label = { Text(tr("Numero di targa")) },
        singleLine = true,
    )
    // The preview needs a country; VehiclePlate itself also hides while the number is blank.
    if (country.isNotBlank()) VehiclePlate(country, number)
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = { TextButton({ picking = false }) { Text(tr("Chiudi")) } },
            title = { Text(tr("Paese di immatricolazione")) },
            text = {
                Column(Modifier.heightIn(max = 420.dp)) {
                    OutlinedTextField(
                        search, { search = it },
                        label = { Text(tr("Cerca paese")) },
                        singleLine = true,
                    )
                    // fill = false lets the list shrink to its content while the 420 dp cap on the
                    // column still bounds the dialog.
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        // The trimmed search text is matched against the name or the code,
                        // ignoring case, so "de" matches code "DE" and any name containing "de".
                        val shown = countries.filter {
                            search.isBlank() ||
                                it.second.contains(search.trim(), ignoreCase = true) ||
                                it.first.contains(search.trim(), ignoreCase = true)
                        }
                        // ISO codes are unique, so they serve as stable item keys.
                        items(shown, key = { it.first }) { (code, name) ->
                            TextButton(
                                {
                                    // Picking a country keeps the current number and closes the
                                    // dialog; the search text stays until the picker is opened
                                    // again.
                                    update(code, number)
                                    picking = false
                                },
                                Modifier.fillMaxWidth(),
                            ) {
                                Text("$name · $code")
                            }
                        }
                    }
                }
            },
        )
    }
}
