/*
 * Four charge kinds with display labels; only CAMPSITE and STOPOVER set overnight.
 */
package it.oblania.app

enum class RoadChargeKind(val label: String, val overnight: Boolean = false) {
    VIGNETTE("Vignetta"),
    ROAD_TAX("Tassa stradale"),
    CAMPSITE("Campeggio", true),
    STOPOVER("Area sosta", true),
}
