// Kept out of the build: another version's summary cards (Plenitude and care fields, SelectOptions,
// VEHICLE_CARE_COLLABORATIONS, Vehicle.id) that this version does not have.
package it.oblania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows one summary line per entry of VEHICLE_CARE_COLLABORATIONS. Each entry's fields are read
 * from the vehicle with the entry name plus a suffix as the key.
 */
@Composable
private fun ColumnScope.vehicleSummaryLambda4(vehicle: Vehicle, options: SelectOptions) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("Collaborazioni care"), style = MaterialTheme.typography.titleMedium)
        VEHICLE_CARE_COLLABORATIONS.forEach { item ->
            val shared = vehicle["${item}Condivisa"] == "Sì"
            val state = vehicle["${item}Stato"]
            val date = vehicle["${item}Data"]
            val partner = vehicle["${item}Centro"]
            // Branch order matters: the not-shared case wins first, so the state is ignored for
            // unshared entries. A shared entry whose state matches neither case gets the
            // to-register text.
            val value = when {
                !shared -> tr("Non condivisa")
                // A blank date or partner is replaced by a placeholder before formatting, so both
                // positional slots are always filled.
                state == "Non completato" -> tr("Dati parziali: ultima verifica %1\$s - partner: %2\$s", date.ifBlank { tr("non indicata") }, partner.ifBlank { tr("non indicato") })
                // This state is compared with options.t("Registrato"), while the previous case
                // compares a fixed literal.
                state == options.t("Registrato") -> tr("Registrata: %1\$s - partner: %2\$s", date.ifBlank { tr("non indicata") }, partner.ifBlank { tr("non indicato") })
                else -> tr("Da registrare")
            }
            SummaryLine(item, value)
        }
    }
}

/**
 * Shows the fuel card section, where movementCount affects only the last status line.
 */
@Composable
private fun ColumnScope.vehicleSummaryLambda5(vehicle: Vehicle, options: SelectOptions, movementCount: Int) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("Carburante (Plenitude FuelCard)"), style = MaterialTheme.typography.titleMedium)
        val fuel = vehicle["Tipo carburante"]
        // The button appears when the card flag is exactly "Sì" or the fuel type equals
        // options.t("Elettrica"), so an electric vehicle gets it even without an active card.
        if (vehicle["Plenitude attivo"] == "Sì" || fuel == options.t("Elettrica")) {
            OutlinedButton(
                onClick = {
                    openUri("https://ilmiplenitude.eni.com/auth/cards?utm_source=google&utm_medium=search-branding&utm_campaign=display-branding&utm_content=text-link", vehicle.id)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(tr("Area personale Plenitude")) }
        }
        // Checks run in order: active, then linked, then movements. An active, linked vehicle with
        // movementCount 3 shows no status line, only the title and the button.
        if (vehicle["Plenitude attivo"] != "Sì") {
            SummaryLine(tr("Stato FuelCard"), if (fuel == options.t("Elettrica")) tr("Non associata") else tr("Non emessa"))
        } else if (vehicle["Plenitude collegato"] != "Sì") {
            SummaryLine(tr("Stato sessione"), tr("Non collegato"))
        } else if (movementCount == 0) {
            SummaryLine(tr("Stato sessione"), tr("Connesso, movimenti da sincronizzare"))
        }
    }
}
