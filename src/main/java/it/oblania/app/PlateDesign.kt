/*
 * Holds a plate's mark text plus four on/off flags describing its look.
 */
package it.oblania.app

data class PlateDesign(val mark: String, val eu: Boolean, val rightBand: Boolean, val yellow: Boolean, val redText: Boolean)
