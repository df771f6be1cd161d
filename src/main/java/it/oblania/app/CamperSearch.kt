/*
 * Three camper place categories, each with an Italian display label.
 */
package it.oblania.app

enum class CamperSearch(val label: String) {
    CAMP("Campeggi"),
    STOP("Aree sosta camper"),
    PARK("Parcheggi camper")
}
