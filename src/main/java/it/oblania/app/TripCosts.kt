/*
 * Holds a trip's cost inputs: consumption defaulting to 11.0, a toll cost, a nullable distance and
 * fuel price, fuel details and road charges.
 */
package it.oblania.app

data class TripCosts(
    val consumptionL100Km: Double = 11.0,
    val tollCost: Double = 0.0,
    val customDistanceKm: Double? = null,
    val fuelPricePerLiter: Double? = null,
    val fuelType: String = "gasolio",
    val fuelPriceDate: String = "",
    val fuelPriceSource: String = "",
    val fuelRegion: String = "",
    val tollRoute: String = "",
    val roadCharges: List<RoadCharge> = emptyList(),
)
