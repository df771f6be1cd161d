/*
 * Holds a fuel price together with the date of its data.
 */
package it.oblania.app

data class FuelQuote(val price: Double, val dataDate: String)
