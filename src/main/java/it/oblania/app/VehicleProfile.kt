package it.oblania.app

import java.time.LocalDate

// Builds the reminder list for a vehicle: service, insurance and tax
// deadlines, plus suspended-insurance notices for paused vehicles' upcoming trips.
fun vehicleReminders(vehicle: Vehicle, trips: List<Trip>, now: LocalDate): List<Reminder> {
    val reminders = mutableListOf<Reminder>()

    // Service interval in months; out-of-range or missing values fall back to a year
    val intervalMonths = vehicle["Intervallo tagliando"].toLongOrNull()
        ?.takeIf { it in 1..120 } ?: 12L
    date(vehicle["Ultimo tagliando"])?.let { lastService ->
        addExpiry(now, reminders, "Tagliando camper", lastService.plusMonths(intervalMonths))
    }

    addExpiry(now, reminders, "Assicurazione RCA", date(vehicle["Scadenza RCA"]))
    addExpiry(now, reminders, "Bollo camper", date(vehicle["Scadenza bollo"]))

    if (vehicle.paused) {
        // Only non-archived trips starting between today and 14 days ahead, both inclusive, are
        // checked.
        trips.filterNot { it.archived }.forEach { trip ->
            date(trip.startDate)?.let { startingDate ->
                if (!startingDate.isBefore(now) &&
                    !startingDate.isAfter(now.plusDays(14))) {
                    // The key includes the suspension date, so suspending again gives each trip a
                    // new reminder.
                    val key = "rca/${trip.id}/$startingDate/${vehicle["Sospesa dal"]}"
                    reminders += Reminder(
                        key,
                        "Riattiva la RCA",
                        tr(
                            "Partenza per %1\$s il %2\$s. La polizza risulta sospesa.",
                            trip.name, display(startingDate)
                        )
                    )
                }
            }
        }
    }
    return reminders
}

// Adds a reminder once the due date is within 30 days or already past
private fun addExpiry(
    now: LocalDate,
    reminders: MutableList<Reminder>,
    type: String,
    dueDate: LocalDate?
) {
    // Due in exactly 30 days is added; due in 31 days is skipped.
    if (dueDate == null || now.isBefore(dueDate.minusDays(30))) return

    val state = if (dueDate.isBefore(now)) {
        "Scaduto il"
    } else {
        "Scadenza il"
    }
    // The state is part of the key, so once the due date passes the reminder gets a new key.
    reminders += Reminder(
        "$type/$dueDate/$state",
        type,
        "$state ${display(dueDate)}"
    )
}
