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

@Composable
private fun ColumnScope.vehicleSummaryLambda2(
    vehicle: Vehicle,
    vehicleType: String,
    groundClearance: String,
) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            listOf(vehicle["Marca"], vehicle["Modello"]).joinToString(" "),
            style = MaterialTheme.typography.titleLarge
        )
        // Blank year or type is dropped so no stray separator remains, e.g. "2019 · Camper"; if
        // both are blank the line is omitted.
        val kind = listOf(vehicle["Anno"], vehicleType).filter(String::isNotBlank).joinToString(" · ")
        if (kind.isNotBlank()) Text(kind, style = MaterialTheme.typography.bodyMedium)
        VehiclePlate(vehicle["plateCountry"], vehicle["plateNumber"])
        SummaryLine("Casa", vehicle["Casa"])
        SummaryLine(tr("Altezza al primo asse"), groundClearance)
        SummaryLine("Numero assi", vehicle["Numero assi"])
        SummaryLine(tr("Chilometri aggiornati"), vehicleSummaryDue(vehicle, "Km aggiornati"))
    }
}

@Composable
private fun ColumnScope.vehicleSummaryLambda3(vehicle: Vehicle) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("Manutenzione e scadenze"), style = MaterialTheme.typography.titleMedium)
        SummaryLine("Ultimo tagliando", vehicleSummaryDue(vehicle, "Ultimo tagliando"))
        // A blank interval is shown as 12 months.
        SummaryLine("Intervallo tagliando", tr("%1$s mesi", vehicle["Intervallo tagliando"].ifBlank { "12" }))
        SummaryLine("Scadenza RCA", vehicleSummaryDue(vehicle, "Scadenza RCA"))
        // A paused policy with no start date still shows a line, reading "Sì".
        if (vehicle.paused) SummaryLine(tr("Polizza sospesa"), vehicleSummaryDue(vehicle, "Sospesa dal").ifBlank { tr("Sì") })
        SummaryLine(tr("Ultimo pagamento bollo"), vehicleSummaryDue(vehicle, "Pagamento bollo"))
        SummaryLine("Scadenza bollo", vehicleSummaryDue(vehicle, "Scadenza bollo"))
    }
}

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
            // A blank or unrecognised state on a shared item falls to "Da registrare".
            val value = when {
                !shared -> tr("Non condivisa")
                state == "Non completato" -> tr("Dati parziali: ultima verifica %1$s - partner: %2$s", date.ifBlank { tr("non indicata") }, partner.ifBlank { tr("non indicato") })
                state == options.t("Registrato") -> tr("Registrata: %1$s - partner: %2$s", date.ifBlank { tr("non indicata") }, partner.ifBlank { tr("non indicato") })
                else -> tr("Da registrare")
            }
            SummaryLine(item, value)
        }
    }
}

@Composable
private fun ColumnScope.vehicleSummaryLambda5(vehicle: Vehicle, options: SelectOptions, movementCount: Int) {
    Column(
        Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("Carburante (Plenitude FuelCard)"), style = MaterialTheme.typography.titleMedium)
        val fuel = vehicle["Tipo carburante"]
        // The portal button appears for an active card or an electric vehicle, even when the card
        // is inactive.
        if (vehicle["Plenitude attivo"] == "Sì" || fuel == options.t("Elettrica")) {
            OutlinedButton(
                onClick = {
                    openUri("https://ilmiplenitude.eni.com/auth/cards?utm_source=google&utm_medium=search-branding&utm_campaign=display-branding&utm_content=text-link", vehicle.id)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(tr("Area personale Plenitude")) }
        }
        // Branch order matters: an inactive card masks the session state, and an active, linked
        // card with at least one movement shows no status line.
        if (vehicle["Plenitude attivo"] != "Sì") {
            // An electric vehicle without an active card reads "Non associata"; any other fuel
            // reads "Non emessa".
            SummaryLine(tr("Stato FuelCard"), if (fuel == options.t("Elettrica")) tr("Non associata") else tr("Non emessa"))
        } else if (vehicle["Plenitude collegato"] != "Sì") {
            SummaryLine(tr("Stato sessione"), tr("Non collegato"))
        } else if (movementCount == 0) {
            SummaryLine(tr("Stato sessione"), tr("Connesso, movimenti da sincronizzare"))
        }
    }
}
