/*
 * Holds a date, region and fuel name paired with a price.
 */
package it.oblania.app

import java.time.LocalDate

data class OfficialFuel(val date: LocalDate, val region: String, val fuel: String, val price: Double)
